package quabedex.html.server;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import java.util.HashMap;
import quabedex.base.enums.JDBC_DRIVER;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.json.model.Progress;

public final class AdminActionHandler {

  // Fields
  /**
   * progressMap, holds progress information by key.
   */
  private HashMap<String, Progress> progressMap;

  private long installId;

  /**
   * reference to the database access.
   */
  private DatabaseAccess databaseAccess;

  private CompanyService companyService;

  /**
   * This holds null until servletActionSwitchTable() first runs, and the field is not volatile.
   * Readers must go through that method, never through the field directly, so the table gets built
   * on first use.
   */
  private static int[] servletActionSwitchTable;
  /**
   * This holds null until jdbcDriverSwitchTable() first runs. Read it only through that method,
   * for the same reason as servletActionSwitchTable.
   */
  private static int[] jdbcDriverSwitchTable;

  /**
   * Lazily builds the map from SERVLET_ACTION ordinals to switch case labels.
   */
  private static int[] servletActionSwitchTable() {
    // The static field is read into a local once so the null check and the returned array are the
    // same reference. If two threads race here, each builds its own table and the last write wins.
    // This is harmless because every build fills in identical values.
    int[] tmp = servletActionSwitchTable;
    if (tmp != null) {
      return tmp;
    }
    // The array is sized from the enum as loaded at run time, not as it was when this class was
    // built. Any constant added later gets slot 0, and 0 is never used as a case label, so such a
    // constant falls to the default branch.
    tmp = new int[SERVLET_ACTION.values().length];
    // Each lookup has its own try block. If a constant named here no longer exists in
    // SERVLET_ACTION, only that entry throws NoSuchFieldError and is skipped; the rest of the
    // table is still filled. Merging the blocks would lose every entry after the first missing
    // constant.
    try {
      // The stored numbers are case labels, not ordinals. They start at 1 and form a dense range,
      // so the value 0 can mean "no case" for any ordinal that is not mapped.
      tmp[SERVLET_ACTION.addlanguage.ordinal()] = 1;
    } catch (NoSuchFieldError localNoSuchFieldError) {
    }
    try {
      tmp[SERVLET_ACTION.addquota.ordinal()] = 2;
    } catch (NoSuchFieldError localNoSuchFieldError1) {
    }
    try {
      tmp[SERVLET_ACTION.admin.ordinal()] = 3;
    } catch (NoSuchFieldError localNoSuchFieldError2) {
    }
    try {
      tmp[SERVLET_ACTION.adminmenu.ordinal()] = 4;
    } catch (NoSuchFieldError localNoSuchFieldError3) {
    }
    try {
      tmp[SERVLET_ACTION.androidadbimport.ordinal()] = 5;
    } catch (NoSuchFieldError localNoSuchFieldError4) {
    }
    try {
      tmp[SERVLET_ACTION.androidappreset.ordinal()] = 6;
    } catch (NoSuchFieldError localNoSuchFieldError5) {
    }
    try {
      tmp[SERVLET_ACTION.androiddeletesurvey.ordinal()] = 7;
    } catch (NoSuchFieldError localNoSuchFieldError6) {
    }
    try {
      tmp[SERVLET_ACTION.androidlicensing.ordinal()] = 8;
    } catch (NoSuchFieldError localNoSuchFieldError7) {
    }
    try {
      tmp[SERVLET_ACTION.archivesurvey.ordinal()] = 9;
    } catch (NoSuchFieldError localNoSuchFieldError8) {
    }
    try {
      tmp[SERVLET_ACTION.autostartappblockoff.ordinal()] = 10;
    } catch (NoSuchFieldError localNoSuchFieldError9) {
    }
    try {
      tmp[SERVLET_ACTION.autostartappblockon.ordinal()] = 11;
    } catch (NoSuchFieldError localNoSuchFieldError10) {
    }
    try {
      tmp[SERVLET_ACTION.autostartnetblockoff.ordinal()] = 12;
    } catch (NoSuchFieldError localNoSuchFieldError11) {
    }
    try {
      tmp[SERVLET_ACTION.autostartnetblockon.ordinal()] = 13;
    } catch (NoSuchFieldError localNoSuchFieldError12) {
    }
    try {
      tmp[SERVLET_ACTION.capidelete.ordinal()] = 14;
    } catch (NoSuchFieldError localNoSuchFieldError13) {
    }
    try {
      tmp[SERVLET_ACTION.capidownloadsurvey.ordinal()] = 15;
    } catch (NoSuchFieldError localNoSuchFieldError14) {
    }
    try {
      tmp[SERVLET_ACTION.capigetserversurveylist.ordinal()] = 16;
    } catch (NoSuchFieldError localNoSuchFieldError15) {
    }
    try {
      tmp[SERVLET_ACTION.capiinterviewerlogin.ordinal()] = 17;
    } catch (NoSuchFieldError localNoSuchFieldError16) {
    }
    try {
      tmp[SERVLET_ACTION.capilogin.ordinal()] = 18;
    } catch (NoSuchFieldError localNoSuchFieldError17) {
    }
    try {
      tmp[SERVLET_ACTION.capisaveserversettings.ordinal()] = 19;
    } catch (NoSuchFieldError localNoSuchFieldError18) {
    }
    try {
      tmp[SERVLET_ACTION.capiserverlogin.ordinal()] = 20;
    } catch (NoSuchFieldError localNoSuchFieldError19) {
    }
    try {
      tmp[SERVLET_ACTION.capisurveymainmenu.ordinal()] = 21;
    } catch (NoSuchFieldError localNoSuchFieldError20) {
    }
    try {
      tmp[SERVLET_ACTION.capiuploaddata.ordinal()] = 22;
    } catch (NoSuchFieldError localNoSuchFieldError21) {
    }
    try {
      tmp[SERVLET_ACTION.capturemediaupload.ordinal()] = 23;
    } catch (NoSuchFieldError localNoSuchFieldError22) {
    }
    try {
      tmp[SERVLET_ACTION.changelang.ordinal()] = 24;
    } catch (NoSuchFieldError localNoSuchFieldError23) {
    }
    try {
      tmp[SERVLET_ACTION.changequota.ordinal()] = 25;
    } catch (NoSuchFieldError localNoSuchFieldError24) {
    }
    try {
      tmp[SERVLET_ACTION.changerespidstate.ordinal()] = 26;
    } catch (NoSuchFieldError localNoSuchFieldError25) {
    }
    try {
      tmp[SERVLET_ACTION.checkskript2.ordinal()] = 27;
    } catch (NoSuchFieldError localNoSuchFieldError26) {
    }
    try {
      tmp[SERVLET_ACTION.clearid.ordinal()] = 28;
    } catch (NoSuchFieldError localNoSuchFieldError27) {
    }
    try {
      tmp[SERVLET_ACTION.clearowner.ordinal()] = 29;
    } catch (NoSuchFieldError localNoSuchFieldError28) {
    }
    try {
      tmp[SERVLET_ACTION.clientrequest.ordinal()] = 30;
    } catch (NoSuchFieldError localNoSuchFieldError29) {
    }
    try {
      tmp[SERVLET_ACTION.countquota.ordinal()] = 31;
    } catch (NoSuchFieldError localNoSuchFieldError30) {
    }
    try {
      tmp[SERVLET_ACTION.createlrs.ordinal()] = 32;
    } catch (NoSuchFieldError localNoSuchFieldError31) {
    }
    try {
      tmp[SERVLET_ACTION.createsurvey.ordinal()] = 33;
    } catch (NoSuchFieldError localNoSuchFieldError32) {
    }
    try {
      tmp[SERVLET_ACTION.deletecase.ordinal()] = 34;
    } catch (NoSuchFieldError localNoSuchFieldError33) {
    }
    try {
      tmp[SERVLET_ACTION.deletecases.ordinal()] = 35;
    } catch (NoSuchFieldError localNoSuchFieldError34) {
    }
    try {
      tmp[SERVLET_ACTION.deletemediaupload.ordinal()] = 36;
    } catch (NoSuchFieldError localNoSuchFieldError35) {
    }
    try {
      tmp[SERVLET_ACTION.deletesurvey.ordinal()] = 37;
    } catch (NoSuchFieldError localNoSuchFieldError36) {
    }
    try {
      tmp[SERVLET_ACTION.dolicense.ordinal()] = 38;
    } catch (NoSuchFieldError localNoSuchFieldError37) {
    }
    try {
      tmp[SERVLET_ACTION.dotranslation.ordinal()] = 39;
    } catch (NoSuchFieldError localNoSuchFieldError38) {
    }
    try {
      tmp[SERVLET_ACTION.downloadarchive.ordinal()] = 40;
    } catch (NoSuchFieldError localNoSuchFieldError39) {
    }
    try {
      tmp[SERVLET_ACTION.downloadbackup.ordinal()] = 41;
    } catch (NoSuchFieldError localNoSuchFieldError40) {
    }
    try {
      tmp[SERVLET_ACTION.downloadcolmap.ordinal()] = 42;
    } catch (NoSuchFieldError localNoSuchFieldError41) {
    }
    try {
      tmp[SERVLET_ACTION.downloaddata.ordinal()] = 43;
    } catch (NoSuchFieldError localNoSuchFieldError42) {
    }
    try {
      tmp[SERVLET_ACTION.downloadfile.ordinal()] = 44;
    } catch (NoSuchFieldError localNoSuchFieldError43) {
    }
    try {
      tmp[SERVLET_ACTION.downloadmultis.ordinal()] = 45;
    } catch (NoSuchFieldError localNoSuchFieldError44) {
    }
    try {
      tmp[SERVLET_ACTION.downloadnativelang.ordinal()] = 46;
    } catch (NoSuchFieldError localNoSuchFieldError45) {
    }
    try {
      tmp[SERVLET_ACTION.downloadquota.ordinal()] = 47;
    } catch (NoSuchFieldError localNoSuchFieldError46) {
    }
    try {
      tmp[SERVLET_ACTION.downloadrequestlog.ordinal()] = 48;
    } catch (NoSuchFieldError localNoSuchFieldError47) {
    }
    try {
      tmp[SERVLET_ACTION.downloadserverlog.ordinal()] = 49;
    } catch (NoSuchFieldError localNoSuchFieldError48) {
    }
    try {
      tmp[SERVLET_ACTION.downloadsingles.ordinal()] = 50;
    } catch (NoSuchFieldError localNoSuchFieldError49) {
    }
    try {
      tmp[SERVLET_ACTION.downloadsurveylog.ordinal()] = 51;
    } catch (NoSuchFieldError localNoSuchFieldError50) {
    }
    try {
      tmp[SERVLET_ACTION.downloadvarinc.ordinal()] = 52;
    } catch (NoSuchFieldError localNoSuchFieldError51) {
    }
    try {
      tmp[SERVLET_ACTION.editcase.ordinal()] = 53;
    } catch (NoSuchFieldError localNoSuchFieldError52) {
    }
    try {
      tmp[SERVLET_ACTION.editcolmap.ordinal()] = 54;
    } catch (NoSuchFieldError localNoSuchFieldError53) {
    }
    try {
      tmp[SERVLET_ACTION.editdeletednative.ordinal()] = 55;
    } catch (NoSuchFieldError localNoSuchFieldError54) {
    }
    try {
      tmp[SERVLET_ACTION.editfeedback.ordinal()] = 56;
    } catch (NoSuchFieldError localNoSuchFieldError55) {
    }
    try {
      tmp[SERVLET_ACTION.editnative.ordinal()] = 57;
    } catch (NoSuchFieldError localNoSuchFieldError56) {
    }
    try {
      tmp[SERVLET_ACTION.editnativelang.ordinal()] = 58;
    } catch (NoSuchFieldError localNoSuchFieldError57) {
    }
    try {
      tmp[SERVLET_ACTION.editquota.ordinal()] = 59;
    } catch (NoSuchFieldError localNoSuchFieldError58) {
    }
    try {
      tmp[SERVLET_ACTION.editreporting.ordinal()] = 60;
    } catch (NoSuchFieldError localNoSuchFieldError59) {
    }
    try {
      tmp[SERVLET_ACTION.edituserconfig.ordinal()] = 61;
    } catch (NoSuchFieldError localNoSuchFieldError60) {
    }
    try {
      tmp[SERVLET_ACTION.editvarinc.ordinal()] = 62;
    } catch (NoSuchFieldError localNoSuchFieldError61) {
    }
    try {
      tmp[SERVLET_ACTION.expandskript.ordinal()] = 63;
    } catch (NoSuchFieldError localNoSuchFieldError62) {
    }
    try {
      tmp[SERVLET_ACTION.exportdbtable.ordinal()] = 64;
    } catch (NoSuchFieldError localNoSuchFieldError63) {
    }
    try {
      tmp[SERVLET_ACTION.exportiaddresses.ordinal()] = 65;
    } catch (NoSuchFieldError localNoSuchFieldError64) {
    }
    try {
      tmp[SERVLET_ACTION.exportjson.ordinal()] = 66;
    } catch (NoSuchFieldError localNoSuchFieldError65) {
    }
    try {
      tmp[SERVLET_ACTION.exportopenmedia.ordinal()] = 67;
    } catch (NoSuchFieldError localNoSuchFieldError66) {
    }
    try {
      tmp[SERVLET_ACTION.exportsurvey.ordinal()] = 68;
    } catch (NoSuchFieldError localNoSuchFieldError67) {
    }
    try {
      tmp[SERVLET_ACTION.feedback.ordinal()] = 69;
    } catch (NoSuchFieldError localNoSuchFieldError68) {
    }
    try {
      tmp[SERVLET_ACTION.filemenu.ordinal()] = 70;
    } catch (NoSuchFieldError localNoSuchFieldError69) {
    }
    try {
      tmp[SERVLET_ACTION.freezeinterviews.ordinal()] = 71;
    } catch (NoSuchFieldError localNoSuchFieldError70) {
    }
    try {
      tmp[SERVLET_ACTION.generateids.ordinal()] = 72;
    } catch (NoSuchFieldError localNoSuchFieldError71) {
    }
    try {
      tmp[SERVLET_ACTION.getcaseid.ordinal()] = 73;
    } catch (NoSuchFieldError localNoSuchFieldError72) {
    }
    try {
      tmp[SERVLET_ACTION.getfeedbackscreenshot.ordinal()] = 74;
    } catch (NoSuchFieldError localNoSuchFieldError73) {
    }
    try {
      tmp[SERVLET_ACTION.getfile.ordinal()] = 75;
    } catch (NoSuchFieldError localNoSuchFieldError74) {
    }
    try {
      tmp[SERVLET_ACTION.getjson.ordinal()] = 76;
    } catch (NoSuchFieldError localNoSuchFieldError75) {
    }
    try {
      tmp[SERVLET_ACTION.getlogfile.ordinal()] = 77;
    } catch (NoSuchFieldError localNoSuchFieldError76) {
    }
    try {
      tmp[SERVLET_ACTION.getobserverdata.ordinal()] = 78;
    } catch (NoSuchFieldError localNoSuchFieldError77) {
    }
    // getserverlog gets 80 while getstatus, listed after it, gets 79. The labels do not follow the
    // order of these statements. A consuming switch must use these exact numbers, so the entries
    // cannot be renumbered by position.
    try {
      tmp[SERVLET_ACTION.getserverlog.ordinal()] = 80;
    } catch (NoSuchFieldError localNoSuchFieldError78) {
    }
    try {
      tmp[SERVLET_ACTION.getstatus.ordinal()] = 79;
    } catch (NoSuchFieldError localNoSuchFieldError79) {
    }
    try {
      tmp[SERVLET_ACTION.getsurveylog.ordinal()] = 81;
    } catch (NoSuchFieldError localNoSuchFieldError80) {
    }
    try {
      tmp[SERVLET_ACTION.getsurveyversion.ordinal()] = 82;
    } catch (NoSuchFieldError localNoSuchFieldError81) {
    }
    try {
      tmp[SERVLET_ACTION.getvotingclients.ordinal()] = 83;
    } catch (NoSuchFieldError localNoSuchFieldError82) {
    }
    try {
      tmp[SERVLET_ACTION.gtcfileupload.ordinal()] = 84;
    } catch (NoSuchFieldError localNoSuchFieldError83) {
    }
    try {
      tmp[SERVLET_ACTION.gtctables.ordinal()] = 85;
    } catch (NoSuchFieldError localNoSuchFieldError84) {
    }
    try {
      tmp[SERVLET_ACTION.idspagedatatable.ordinal()] = 86;
    } catch (NoSuchFieldError localNoSuchFieldError85) {
    }
    try {
      tmp[SERVLET_ACTION.importsurvey.ordinal()] = 87;
    } catch (NoSuchFieldError localNoSuchFieldError86) {
    }
    try {
      // importtranslation maps to 92 although it sits between 87 and 88. Labels 88 to 91 then go
      // to the entries below, and 93 resumes at makeowner. Every label from 1 to 146 is still used
      // exactly once.
      tmp[SERVLET_ACTION.importtranslation.ordinal()] = 92;
    } catch (NoSuchFieldError localNoSuchFieldError87) {
    }
    try {
      tmp[SERVLET_ACTION.initiallogin.ordinal()] = 88;
    } catch (NoSuchFieldError localNoSuchFieldError88) {
    }
    try {
      tmp[SERVLET_ACTION.lang2lrs.ordinal()] = 89;
    } catch (NoSuchFieldError localNoSuchFieldError89) {
    }
    try {
      tmp[SERVLET_ACTION.login.ordinal()] = 90;
    } catch (NoSuchFieldError localNoSuchFieldError90) {
    }
    try {
      tmp[SERVLET_ACTION.logout.ordinal()] = 91;
    } catch (NoSuchFieldError localNoSuchFieldError91) {
    }
    try {
      tmp[SERVLET_ACTION.makeowner.ordinal()] = 93;
    } catch (NoSuchFieldError localNoSuchFieldError92) {
    }
    try {
      tmp[SERVLET_ACTION.next.ordinal()] = 94;
    } catch (NoSuchFieldError localNoSuchFieldError93) {
    }
    try {
      tmp[SERVLET_ACTION.openfile.ordinal()] = 95;
    } catch (NoSuchFieldError localNoSuchFieldError94) {
    }
    try {
      tmp[SERVLET_ACTION.ping.ordinal()] = 96;
    } catch (NoSuchFieldError localNoSuchFieldError95) {
    }
    try {
      tmp[SERVLET_ACTION.printcase.ordinal()] = 97;
    } catch (NoSuchFieldError localNoSuchFieldError96) {
    }
    try {
      tmp[SERVLET_ACTION.printcasepdf.ordinal()] = 98;
    } catch (NoSuchFieldError localNoSuchFieldError97) {
    }
    try {
      tmp[SERVLET_ACTION.printfeedback.ordinal()] = 99;
    } catch (NoSuchFieldError localNoSuchFieldError98) {
    }
    try {
      tmp[SERVLET_ACTION.printinterview.ordinal()] = 100;
    } catch (NoSuchFieldError localNoSuchFieldError99) {
    }
    try {
      tmp[SERVLET_ACTION.printquestionnaire.ordinal()] = 101;
    } catch (NoSuchFieldError localNoSuchFieldError100) {
    }
    try {
      tmp[SERVLET_ACTION.progress.ordinal()] = 102;
    } catch (NoSuchFieldError localNoSuchFieldError101) {
    }
    try {
      tmp[SERVLET_ACTION.readfromdatalist.ordinal()] = 103;
    } catch (NoSuchFieldError localNoSuchFieldError102) {
    }
    try {
      tmp[SERVLET_ACTION.readfrommiddb.ordinal()] = 104;
    } catch (NoSuchFieldError localNoSuchFieldError103) {
    }
    try {
      tmp[SERVLET_ACTION.readfrommildb.ordinal()] = 105;
    } catch (NoSuchFieldError localNoSuchFieldError104) {
    }
    try {
      tmp[SERVLET_ACTION.rebuildcolmap.ordinal()] = 106;
    } catch (NoSuchFieldError localNoSuchFieldError105) {
    }
    try {
      tmp[SERVLET_ACTION.rebuilddata.ordinal()] = 107;
    } catch (NoSuchFieldError localNoSuchFieldError106) {
    }
    try {
      tmp[SERVLET_ACTION.rebuildnativelang.ordinal()] = 108;
    } catch (NoSuchFieldError localNoSuchFieldError107) {
    }
    try {
      tmp[SERVLET_ACTION.rebuildvarinc.ordinal()] = 109;
    } catch (NoSuchFieldError localNoSuchFieldError108) {
    }
    try {
      tmp[SERVLET_ACTION.recovercase.ordinal()] = 110;
    } catch (NoSuchFieldError localNoSuchFieldError109) {
    }
    try {
      tmp[SERVLET_ACTION.removerespid.ordinal()] = 111;
    } catch (NoSuchFieldError localNoSuchFieldError110) {
    }
    try {
      tmp[SERVLET_ACTION.resetquota.ordinal()] = 112;
    } catch (NoSuchFieldError localNoSuchFieldError111) {
    }
    try {
      tmp[SERVLET_ACTION.resetvoting.ordinal()] = 113;
    } catch (NoSuchFieldError localNoSuchFieldError112) {
    }
    try {
      tmp[SERVLET_ACTION.savefile.ordinal()] = 114;
    } catch (NoSuchFieldError localNoSuchFieldError113) {
    }
    try {
      tmp[SERVLET_ACTION.savereporting.ordinal()] = 115;
    } catch (NoSuchFieldError localNoSuchFieldError114) {
    }
    try {
      tmp[SERVLET_ACTION.savereportingvisibility.ordinal()] = 116;
    } catch (NoSuchFieldError localNoSuchFieldError115) {
    }
    try {
      tmp[SERVLET_ACTION.savetranslation.ordinal()] = 117;
    } catch (NoSuchFieldError localNoSuchFieldError116) {
    }
    try {
      tmp[SERVLET_ACTION.saveuser.ordinal()] = 118;
    } catch (NoSuchFieldError localNoSuchFieldError117) {
    }
    try {
      tmp[SERVLET_ACTION.saveuserassign.ordinal()] = 119;
    } catch (NoSuchFieldError localNoSuchFieldError118) {
    }
    try {
      tmp[SERVLET_ACTION.savevariable.ordinal()] = 120;
    } catch (NoSuchFieldError localNoSuchFieldError119) {
    }
    try {
      tmp[SERVLET_ACTION.sendsurvey.ordinal()] = 121;
    } catch (NoSuchFieldError localNoSuchFieldError120) {
    }
    try {
      tmp[SERVLET_ACTION.serverstatusdata.ordinal()] = 122;
    } catch (NoSuchFieldError localNoSuchFieldError121) {
    }
    try {
      tmp[SERVLET_ACTION.setlanguageswitches.ordinal()] = 123;
    } catch (NoSuchFieldError localNoSuchFieldError122) {
    }
    try {
      tmp[SERVLET_ACTION.setsurveysettings.ordinal()] = 124;
    } catch (NoSuchFieldError localNoSuchFieldError123) {
    }
    try {
      tmp[SERVLET_ACTION.settranslators.ordinal()] = 125;
    } catch (NoSuchFieldError localNoSuchFieldError124) {
    }
    try {
      tmp[SERVLET_ACTION.showgtctable.ordinal()] = 126;
    } catch (NoSuchFieldError localNoSuchFieldError125) {
    }
    try {
      tmp[SERVLET_ACTION.showid.ordinal()] = 127;
    } catch (NoSuchFieldError localNoSuchFieldError126) {
    }
    try {
      tmp[SERVLET_ACTION.showquota.ordinal()] = 128;
    } catch (NoSuchFieldError localNoSuchFieldError127) {
    }
    try {
      tmp[SERVLET_ACTION.startappblock.ordinal()] = 129;
    } catch (NoSuchFieldError localNoSuchFieldError128) {
    }
    try {
      tmp[SERVLET_ACTION.startnetblock.ordinal()] = 130;
    } catch (NoSuchFieldError localNoSuchFieldError129) {
    }
    try {
      tmp[SERVLET_ACTION.startreadonly.ordinal()] = 131;
    } catch (NoSuchFieldError localNoSuchFieldError130) {
    }
    try {
      tmp[SERVLET_ACTION.startsurvey.ordinal()] = 132;
    } catch (NoSuchFieldError localNoSuchFieldError131) {
    }
    try {
      tmp[SERVLET_ACTION.startvoting.ordinal()] = 133;
    } catch (NoSuchFieldError localNoSuchFieldError132) {
    }
    try {
      tmp[SERVLET_ACTION.stopappblock.ordinal()] = 134;
    } catch (NoSuchFieldError localNoSuchFieldError133) {
    }
    try {
      tmp[SERVLET_ACTION.stopnetblock.ordinal()] = 135;
    } catch (NoSuchFieldError localNoSuchFieldError134) {
    }
    try {
      tmp[SERVLET_ACTION.surveyoverview.ordinal()] = 136;
    } catch (NoSuchFieldError localNoSuchFieldError135) {
    }
    try {
      tmp[SERVLET_ACTION.surveystats.ordinal()] = 137;
    } catch (NoSuchFieldError localNoSuchFieldError136) {
    }
    try {
      tmp[SERVLET_ACTION.translation.ordinal()] = 138;
    } catch (NoSuchFieldError localNoSuchFieldError137) {
    }
    try {
      tmp[SERVLET_ACTION.translation2lrs.ordinal()] = 139;
    } catch (NoSuchFieldError localNoSuchFieldError138) {
    }
    try {
      // unknown has its own label, 140, so it reaches an explicit case rather than the 0 slot used
      // for unmapped constants.
      tmp[SERVLET_ACTION.unknown.ordinal()] = 140;
    } catch (NoSuchFieldError localNoSuchFieldError139) {
    }
    try {
      tmp[SERVLET_ACTION.uploadcolmap.ordinal()] = 141;
    } catch (NoSuchFieldError localNoSuchFieldError140) {
    }
    try {
      tmp[SERVLET_ACTION.uploadids.ordinal()] = 142;
    } catch (NoSuchFieldError localNoSuchFieldError141) {
    }
    try {
      tmp[SERVLET_ACTION.uploadpreloads.ordinal()] = 143;
    } catch (NoSuchFieldError localNoSuchFieldError142) {
    }
    try {
      tmp[SERVLET_ACTION.uploadquota.ordinal()] = 144;
    } catch (NoSuchFieldError localNoSuchFieldError143) {
    }
    try {
      tmp[SERVLET_ACTION.userassign.ordinal()] = 145;
    } catch (NoSuchFieldError localNoSuchFieldError144) {
    }
    try {
      tmp[SERVLET_ACTION.validateids.ordinal()] = 146;
    } catch (NoSuchFieldError localNoSuchFieldError145) {
    }
    // The table is published only after every slot is written. Any thread that sees a non-null
    // field therefore sees a complete table, not one that is partly filled.
    servletActionSwitchTable = tmp;

    return servletActionSwitchTable;
  }

  /**
   * Lazily builds the map from JDBC_DRIVER ordinals to switch case labels.
   */
  private static int[] jdbcDriverSwitchTable() {
    // This is the same lazy pattern as servletActionSwitchTable(). A racing rebuild writes
    // identical contents, and any driver constant missing or added at run time ends up in slot 0,
    // which means no case.
    int[] tmp = jdbcDriverSwitchTable;
    if (tmp != null) {
      return tmp;
    }
    tmp = new int[JDBC_DRIVER.values().length];
    try {
      // HSQLDB, PostgreSQL and SQLite get labels 1 to 3. A driver constant not named here maps to
      // 0 and never matches a case label.
      tmp[JDBC_DRIVER.HSQLDB.ordinal()] = 1;
    } catch (NoSuchFieldError localNoSuchFieldError) {
    }
    try {
      tmp[JDBC_DRIVER.PostgreSQL.ordinal()] = 2;
    } catch (NoSuchFieldError localNoSuchFieldError1) {
    }
    try {
      tmp[JDBC_DRIVER.SQLite.ordinal()] = 3;
    } catch (NoSuchFieldError localNoSuchFieldError2) {
    }
    // The field is written only after all three slots are set, so readers never see a partly built
    // table.
    jdbcDriverSwitchTable = tmp;

    return jdbcDriverSwitchTable;
  }

  /**
   * This rethrows any Throwable, checked ones included, without declaring it. The type parameter T
   * is erased, so the cast to T is not checked at run time and the original object is thrown
   * unchanged. The method never returns normally. Its RuntimeException return type exists so
   * callers can write "throw sneakyThrow(e)", which tells the compiler that control ends there.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(
      Throwable t) throws T {
    // Because of erasure this cast always succeeds. The throws clause names T, which the compiler
    // infers as an unchecked type at the call site, so the caller needs no catch block or throws
    // clause for the checked exception.
    throw (T) t;
  }
}
