/*
 * Maps a block-type string to an action-block category by lowercasing it, looking it up among
 * SCRIPT_COMMAND constants, and merging global and plain variants, with UNKNOWN as fallback.
 */
package quabedex.base.enums;

import quabedex.base.misc.JsonMapper;

public enum ABTYPE {
    START,
    TIMEOUT,
    RESUME,
    CMPL,
    CHANGELANGUAGE,
    BACK,
    INIT,
    PREASSERTION,
    CONTINUE,
    UNKNOWN;

    public static ABTYPE getInstance(String blocktype){
        if (JsonMapper.isEmpty(blocktype))return ABTYPE.UNKNOWN;
        SCRIPT_COMMAND sc=null;
        // Lowercasing lets "StartActionBlock" match startactionblock; names absent from
        // SCRIPT_COMMAND make valueOf throw, leaving sc null.
        try{sc=SCRIPT_COMMAND.valueOf(blocktype.toLowerCase());}catch (Exception iae){iae.printStackTrace();}
        if (sc==null)return ABTYPE.UNKNOWN;
        switch (sc){
            case startactionblock:return ABTYPE.START;
            case timeoutactionblock:return ABTYPE.TIMEOUT;
            case resumeactionblock:return ABTYPE.RESUME;
            case cmplactionblock:return ABTYPE.CMPL;
            case changelanguageactionblock:return ABTYPE.CHANGELANGUAGE;
            case backactionblock:case globalbackactionblock:return ABTYPE.BACK;
            case initactionblock:case globalinitactionblock:return ABTYPE.INIT;
            case preassertionactionblock:case globalpreassertionactionblock:return ABTYPE.PREASSERTION;
            case continueactionblock:case globalcontinueactionblock:return ABTYPE.CONTINUE;
        }
        // SCRIPT_COMMAND constants without a case above also end here.
        return ABTYPE.UNKNOWN;
    }
}
