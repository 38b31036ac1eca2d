package ovh.devcraft.desktop.selfupdater

/**
 * Sample implementation of SelfUpdaterLogger that uses println
 */
class SimpleLogger : NoopLogger() {
    /**
     * Only debug, error and info print; warning keeps whatever NoopLogger does.
     */
    override fun debug(msg: () -> String){
        println(msg())
    }

    override fun error(msg: () -> String){
        println(msg())
    }

    override fun info(msg: () -> String){
        println(msg())
    }
}
