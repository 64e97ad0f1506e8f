/*
 * Three result kinds; valueOf needs exact names such as exceloutashtml or printfilepdf.
 */
package quabedex.base.enums;

public enum GTC_RESULT {
	html, exceloutashtml, printfilepdf;
}
