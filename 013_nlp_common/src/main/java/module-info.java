/**
 * Natural-language processing shared by the analysis; the reports use none of its types.
 */
module com.lanreren.nlp.common {
}
