package quabedex.html.server;
import java.io.File;
import java.util.HashMap;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources$MSG_TYPE;
import quabedex.base.Ressources$PAGE;
import quabedex.base.Ressources$SU_RETURN_CODE;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.LOCATION;
import quabedex.base.json.model.Progress;

public final class AdminActionHandler {

    private HashMap<String, Progress> progressMap;
    private long installId;

    /**
     * This starts at 0 until something assigns it.
     */
    private long expiryTime = 0;

    private File adbFile;
    private ActiveCaseRegistry activeCases;
    private RessourceAccess resourceAccess;

    private RessourceAccess backupAccess;

    /**
     * These tables stay null until the first call of the matching builder method below. Each table
     * is then shared by all instances.
     */
    private static int[] locationOrdinals;
    private static int[] gtcResultOrdinals;
    private static int[] pageOrdinals;
    private static int[] msgTypeOrdinals;
    private static int[] suReturnCodeOrdinals;
    private static int[] fileTransferTypeOrdinals;

    // Lazily built lookup tables mapping enum ordinals to switch case indices
    private static int[] locationSwitchTable()
    {
        int table[];
        // Slots left at 0 match no case, so a switch that uses this table falls to its default
        // branch for any constant not listed here.
        if((table = locationOrdinals) == null)
        {
            // The table is sized by the run-time constant count, so ordinals of constants added
            // later still index within bounds.
            table = new int[LOCATION.values().length];
            // NoSuchFieldError is raised if the enum loaded at run time no longer has this
            // constant; skipping it leaves that slot at 0 instead of failing the whole table.
            try
            {
                table[LOCATION.doc.ordinal()] = 1;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[LOCATION.gtc.ordinal()] = 2;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[LOCATION.surveyroot.ordinal()] = 3;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[LOCATION.text.ordinal()] = 4;
            }
            catch(NoSuchFieldError ignored) { }
            // The field is written only after the table is filled. Threads that race here each
            // build an identical array, so whichever write wins gives the same mapping.
            locationOrdinals = table;
        }
        return table;
    }

    private static int[] gtcResultSwitchTable()
    {
        int table[];
        if((table = gtcResultOrdinals) == null)
        {
            table = new int[GTC_RESULT.values().length];
            try
            {
                // The case numbers follow the order of the switch branches, not the enum order.
                // Here html is case 1 even though it is filled second.
                table[GTC_RESULT.exceloutashtml.ordinal()] = 2;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[GTC_RESULT.html.ordinal()] = 1;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[GTC_RESULT.printfilepdf.ordinal()] = 3;
            }
            catch(NoSuchFieldError ignored) { }
            gtcResultOrdinals = table;
        }
        return table;
    }

    private static int[] pageSwitchTable()
    {
        int table[];
        if((table = pageOrdinals) == null)
        {
            // The PAGE table maps only ADMINTEMPL (1) and CONTENTFRAME (2). Every other page
            // yields 0.
            table = new int[Ressources$PAGE.values().length];
            try
            {
                table[Ressources$PAGE.ADMINTEMPL.ordinal()] = 1;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources$PAGE.CONTENTFRAME.ordinal()] = 2;
            }
            catch(NoSuchFieldError ignored) { }
            pageOrdinals = table;
        }
        return table;
    }

    private static int[] msgTypeSwitchTable()
    {
        int table[];
        if((table = msgTypeOrdinals) == null)
        {
            table = new int[Ressources$MSG_TYPE.values().length];
            try
            {
                table[Ressources$MSG_TYPE.ERROR.ordinal()] = 1;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources$MSG_TYPE.INFO.ordinal()] = 2;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources$MSG_TYPE.WARNING.ordinal()] = 3;
            }
            catch(NoSuchFieldError ignored) { }
            msgTypeOrdinals = table;
        }
        return table;
    }

    private static int[] suReturnCodeSwitchTable()
    {
        int table[];
        if((table = suReturnCodeOrdinals) == null)
        {
            table = new int[Ressources$SU_RETURN_CODE.values().length];
            try
            {
                // The case numbers run 1 to 8 in switch-branch order. ACK and NACK come last, at 7
                // and 8, even though they are filled first.
                table[Ressources$SU_RETURN_CODE.ACK.ordinal()] = 7;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources$SU_RETURN_CODE.NACK.ordinal()] = 8;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources$SU_RETURN_CODE.NEXT_CASE.ordinal()] = 2;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources$SU_RETURN_CODE.NO_ACCESS.ordinal()] = 1;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources$SU_RETURN_CODE.SURVEY_ACTIVE.ordinal()] = 4;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources$SU_RETURN_CODE.SURVEY_EXISTS.ordinal()] = 3;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources$SU_RETURN_CODE.TRANSFER_ERROR.ordinal()] = 5;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources$SU_RETURN_CODE.TRANSFER_FINISHED.ordinal()] = 6;
            }
            catch(NoSuchFieldError ignored) { }
            suReturnCodeOrdinals = table;
        }
        return table;
    }

    private static int[] fileTransferTypeSwitchTable()
    {
        int table[];
        if((table = fileTransferTypeOrdinals) == null)
        {
            // UNKNOWN gets its own case, 6, so it is handled apart from constants that are missing
            // from this table, which yield 0.
            table = new int[FileTransferType.values().length];
            try
            {
                table[FileTransferType.CAPI_DATAFILE.ordinal()] = 1;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[FileTransferType.COLMAP.ordinal()] = 2;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[FileTransferType.DATAFILE.ordinal()] = 3;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[FileTransferType.MEDIAFILE.ordinal()] = 4;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[FileTransferType.SURVEYZIP.ordinal()] = 5;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[FileTransferType.UNKNOWN.ordinal()] = 6;
            }
            catch(NoSuchFieldError ignored) { }
            fileTransferTypeOrdinals = table;
        }
        return table;
    }

}
