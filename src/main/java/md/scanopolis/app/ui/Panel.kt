package md.scanopolis.app.ui

/** Which bottom sheet is open. */
internal enum class Panel { None, Estate, City }
