package quabedex.base;

/**
 * An ExportWriter that collects HTML lines of a page section.
 */
public class LineBuffer extends ExportWriter
{
}
