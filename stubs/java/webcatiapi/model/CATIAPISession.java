/*
 * STAND-IN: part of the in-process stand-in for the REST client of an outside CATI telephone system
 * (package webcatiapi). No CATI system is called; webcatiapi.CatiSystem keeps its state in memory.
 */
package webcatiapi.model;

public class CATIAPISession {
	public String _id;
}
