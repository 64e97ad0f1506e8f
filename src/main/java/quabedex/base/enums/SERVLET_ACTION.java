/*
 * Lists the actions the admin servlet can be asked for, one constant each. Because switch labels
 * come from positions, each constant's place in this list is part of its meaning: addlanguage at
 * position 0 gets label 1, addquota gets 2 and admin gets 3. Putting a constant anywhere but the
 * end shifts the label of every later one.
 */
package quabedex.base.enums;

/** Admin servlet actions; declaration order gives the switch labels of AdminActionHandler (position + 1). */
public enum SERVLET_ACTION {
	addlanguage, addquota, admin, adminmenu, androidadbimport, androidappreset, androiddeletesurvey, androidlicensing,
	archivesurvey, autostartappblockoff, autostartappblockon, autostartnetblockoff, autostartnetblockon, capidelete, capidownloadsurvey, capigetserversurveylist,
	capiinterviewerlogin, capilogin, capisaveserversettings, capiserverlogin, capisurveymainmenu, capiuploaddata, capturemediaupload, changelang,
	/**
	 * clientrequest, the action that SurveyUploadCheckRequest sends, is at position 29 and so gets
	 * label 30.
	 */
	changequota, changerespidstate, checkskript2, clearid, clearowner, clientrequest, countquota, createlrs,
	createsurvey, deletecase, deletecases, deletemediaupload, deletesurvey, dolicense, dotranslation, downloadarchive,
	downloadbackup, downloadcolmap, downloaddata, downloadfile, downloadmultis, downloadnativelang, downloadquota, downloadrequestlog,
	downloadserverlog, downloadsingles, downloadsurveylog, downloadvarinc, editcase, editcolmap, editdeletednative, editfeedback,
	editnative, editnativelang, editquota, editreporting, edituserconfig, editvarinc, expandskript, exportdbtable,
	exportiaddresses, exportjson, exportopenmedia, exportsurvey, feedback, filemenu, freezeinterviews, generateids,
	getcaseid, getfeedbackscreenshot, getfile, getjson, getlogfile, getobserverdata, getstatus, getserverlog,
	getsurveylog, getsurveyversion, getvotingclients, gtcfileupload, gtctables, idspagedatatable, importsurvey, initiallogin,
	/**
	 * importtranslation stands after logout, outside the alphabetical run, at position 91 with
	 * label 92; moving it next to importsurvey would renumber it and lang2lrs, login and logout.
	 */
	lang2lrs, login, logout, importtranslation, makeowner, next, openfile, ping,
	printcase, printcasepdf, printfeedback, printinterview, printquestionnaire, progress, readfromdatalist, readfrommiddb,
	readfrommildb, rebuildcolmap, rebuilddata, rebuildnativelang, rebuildvarinc, recovercase, removerespid, resetquota,
	resetvoting, savefile, savereporting, savereportingvisibility, savetranslation, saveuser, saveuserassign, savevariable,
	sendsurvey, serverstatusdata, setlanguageswitches, setsurveysettings, settranslators, showgtctable, showid, showquota,
	startappblock, startnetblock, startreadonly, startsurvey, startvoting, stopappblock, stopnetblock, surveyoverview,
	surveystats, translation, translation2lrs, unknown, uploadcolmap, uploadids, uploadpreloads, uploadquota,
	userassign, validateids;
}
