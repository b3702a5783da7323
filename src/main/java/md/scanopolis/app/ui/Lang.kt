package md.scanopolis.app.ui

/** Supported languages: Russian, Romanian, English. */
enum class Lang(val code: String, val label: String) {
    /**
     * Each entry has a lowercase code and an uppercase label; declaration order sets values()
     * order.
     */
    RU("ru", "RU"), RO("ro", "RO"), EN("en", "EN")
}
