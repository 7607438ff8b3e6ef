package dravizo.diff

import kotlinx.serialization.Serializable

@Serializable
enum class LineEnding(val separator: String) {
    /*
     * The end-of-line marker consists of a carriage return only.
     */
    CR("\r"),

    /*
     * The end-of-line marker consists of a linefeed.
     */
    LF("\n"),

    /*
     * The end-of-line marker consists of a carriage return and a linefeed.
     */
    CRLF("\r\n"),

    /**
     * Carries an empty separator string, unlike the three fixed markers above.
     */
    OS("");
}
