// Stand-in for the word module: the backend requires it, but nothing calls into it.
module org.graalvm.word {
}
