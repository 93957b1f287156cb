/*
 * Marker for types that wrap an XML document.
 */
package br.com.zenmeren.mde;

public interface XmlWrapper {
}
