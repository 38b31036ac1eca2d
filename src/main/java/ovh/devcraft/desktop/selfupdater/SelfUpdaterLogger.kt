package ovh.devcraft.desktop.selfupdater

/**
 * Minimalistic logger that prints to standard output
 */
 open class SelfUpdaterLogger {
    /**
     * The message lambda is always evaluated here; subclasses can skip it to avoid building unused
     * strings.
     */
    open fun debug(msg: () -> String) = println(msg())

    open fun warning(msg: () -> String) = println(msg())

    open fun error(msg: () -> String) = println(msg())

    open fun info(msg: () -> String) = println(msg())
}
