package ovh.devcraft.desktop.selfupdater

/**
 * Logger that drops every message without evaluating it
 */
open class NoopLogger : SelfUpdaterLogger() {
    /**
     * The lambdas are never invoked, so building a message costs nothing here.
     */
    override fun debug(msg: () -> String) {}

    override fun warning(msg: () -> String) {}

    override fun error(msg: () -> String) {}

    override fun info(msg: () -> String) {}
}
