/*
 * Abstract factory for the distribution request, response, combined process and per-document
 * wrappers, built either from field values or from XML text. Callers reach the single entry point
 * through getInstance, which hands back MDeXBeanFactoryImpl.getInstance().
 */
package br.com.zenmeren.mde;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.mde.distdfe.DistDFe;
import br.com.zenmeren.mde.distdfe.DocDist;
import br.com.zenmeren.mde.distdfe.ProcDistDFe;
import br.com.zenmeren.mde.distdfe.RetDistDFe;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

public abstract class MDeXBeanFactory {
  public static MDeXBeanFactory getInstance() {
    return MDeXBeanFactoryImpl.getInstance();
  }

  public abstract DistDFe getDistDFe(
      final VERSAO_ME versao,
      final TIPO_AMBIENTE tpAmb,
      final UF ufAutor,
      final UCpfCnpj cpfCnpj,
      final Long distNSU,
      final Long consNSU);

  public abstract DistDFe getDistDFe(final String xml) throws XbeanParseException;

  public abstract RetDistDFe getRetDistDFe(final UCpfCnpj docInteressado, final String xml)
      throws XbeanParseException;

  /**
   * Builds the combined process from separate request and response XML strings; the overload below
   * accepts already built objects instead, and the single-string form reads a whole combined
   * document.
   */
  public abstract ProcDistDFe getProcDistDFe(final String distXml, final String retXml)
      throws XbeanParseException;

  public abstract ProcDistDFe getProcDistDFe(
      final DistDFe distDFe, final RetDistDFe retDistDFe);

  public abstract ProcDistDFe getProcDistDFe(final String xml) throws XbeanParseException;

  public abstract DocDist getDocDist(
      final UCpfCnpj docInteressado, final String xml, final Long nsu)
      throws XbeanParseException;
}
