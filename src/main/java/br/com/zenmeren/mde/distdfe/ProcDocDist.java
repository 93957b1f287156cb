/*
 * Subtype of DocDist shared by the Proc document variants; it adds no methods.
 */
package br.com.zenmeren.mde.distdfe;

public interface ProcDocDist extends DocDist {}
