/*
 * Substituto da biblioteca externa gov.sefaz.util.pdes (sem artefato em registro publico): resultado do
 * processamento de um arquivo. Os processadores do programa nao devolvem resultados (null).
 */
package gov.sefaz.util.pdes;

public class RetornoProcessamento {
}
