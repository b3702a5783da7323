package md.scanopolis.app;

/**
 * Aggregated resources (R.* references) for {@code app} module.
 */
public final class R {
  private R() {
  }

  public static final class color {
    public static int ground = 2130968580;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher = 2131099654;

    private drawable() {
    }
  }

  public static final class font {
    public static int onest = 2131165184;

    private font() {
    }
  }

  public static final class style {
    public static int Theme_Scanopolis = 2131558407;

    private style() {
    }
  }

  public static final class xml {
    public static int network = 2131689472;

    private xml() {
    }
  }
}
