/**
 * Needs JNA, Commons Lang and Log4j, and exports the MICA package.
 */
module regulatory.mica {

    requires com.sun.jna;
    requires org.apache.commons.lang3;
    requires org.apache.logging.log4j;

    exports com.raltafen.clm.mica;
}
