/*
 * Exposes a stored EDistribuicao record through the ProcDistDFe interface without parsing its XML.
 * The outer adapter keeps the record's full XML text and builds two inner adapters over the same
 * record, one for the request and one for the response. The inner adapters read the record's
 * fields on every call. The one exception is the response's document list, which the MDe XBean
 * factory builds once from the record's returned items and which is then cached.
 */
package br.com.zenmeren.mde.distdfe.v_1_00;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.mde.MDeXBeanFactory;
import br.com.zenmeren.mde.distdfe.DistDFe;
import br.com.zenmeren.mde.distdfe.DocDist;
import br.com.zenmeren.mde.distdfe.ProcDistDFe;
import br.com.zenmeren.mde.distdfe.RetDistDFe;
import br.com.zenmeren.me.entidade.distribuicao.EDistribuicao;
import br.com.zenmeren.me.entidade.distribuicao.ERetornoDistribuicao;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Adaptação de um {@link EDistribuicao} para um ProcDistDFe, expondo os
 * atributos da distribuição com nomes que respeitam o layout da NFe.
 */
public class ProcDistDFeDistribuicaoAdapter implements ProcDistDFe {
  /**
   * Read once in the constructor, unlike the inner adapters, which query the record on each call.
   */
  private final String xmlText;
  private final DistDFe distDFe;
  private final RetDistDFe retDistDFe;

  /**
   * Both adapters share the same record instance, so the request and the response always describe
   * the same consultation.
   */
  public ProcDistDFeDistribuicaoAdapter(EDistribuicao distribuicao) {
    this.xmlText = distribuicao.getXmlText();
    this.distDFe = new DistDFeAdapter(distribuicao);
    this.retDistDFe = new RetDistDFeAdapter(distribuicao);
  }

  @Override
  public String getXmlText() {
    return this.xmlText;
  }

  @Override
  public DistDFe getDistDFe() {
    return this.distDFe;
  }

  @Override
  public RetDistDFe getRetDistDFe() {
    return this.retDistDFe;
  }

  /**
   * Adaptação do envio de um {@link EDistribuicao} para um DistDFe
   */
  static class DistDFeAdapter implements DistDFe {
    private final EDistribuicao distribuicao;

    public DistDFeAdapter(EDistribuicao distribuicao) {
      this.distribuicao = distribuicao;
    }

    @Override
    public String getXmlText() {
      return this.distribuicao.getXmlEnvio();
    }

    @Override
    public VERSAO_ME getVersao() {
      return this.distribuicao.getVersaoME();
    }

    @Override
    public TIPO_AMBIENTE getTpAmb() {
      return this.distribuicao.getAmbiente();
    }

    @Override
    public UF getUfAutor() {
      return this.distribuicao.getUf();
    }

    @Override
    public UCpfCnpj getCnpjInteressado() {
      return this.distribuicao.getCnpjInteressado();
    }

    /**
     * The record stores a single NSU. When the record is flagged as a distribution query, that
     * value is reported as distNSU and consNSU is null; otherwise it is the reverse. So at most
     * one of the two getters is non-null: with the flag true and NSU 150, distNSU is 150 and
     * consNSU is null.
     */
    @Override
    public Long getDistNSU() {
      return this.distribuicao.getIsDistribuicao() ? this.distribuicao.getNsuConsulta() : null;
    }

    @Override
    public Long getConsNSU() {
      return this.distribuicao.getIsDistribuicao() ? null : this.distribuicao.getNsuConsulta();
    }
  }

  /**
   * Adaptação do retorno de um {@link EDistribuicao} para um RetDistDFe
   */
  static class RetDistDFeAdapter implements RetDistDFe {
    private static final Logger LOGGER = Logger.getLogger(RetDistDFe.class);
    private final EDistribuicao distribuicao;
    /**
     * Filled lazily by getDocs; null means the list has not been built yet.
     */
    private List<DocDist> docs;

    public RetDistDFeAdapter(EDistribuicao distribuicao) {
      this.distribuicao = distribuicao;
    }

    @Override
    public String getXmlText() {
      return this.distribuicao.getXmlRetorno();
    }

    @Override
    public UCpfCnpj getCnpjInteressado() {
      return this.distribuicao.getCnpjInteressado();
    }

    @Override
    public VERSAO_ME getVersaoME() {
      return this.distribuicao.getVersaoME();
    }

    @Override
    public TIPO_AMBIENTE getTpAmb() {
      return this.distribuicao.getAmbiente();
    }

    @Override
    public Mensagem getCStat() {
      // Builds the status message from the record's stored code and reason text, always under the
      // NFe model, creating a new message object on each call.
      return MensagemBuilder.mensagem(this.distribuicao.getCstat(), this.distribuicao.getXmotivo(), MODELO_ME.NFE);
    }

    @Override
    public Date getDhResp() {
      return this.distribuicao.getDataResposta();
    }

    @Override
    public Long getUltNSU() {
      return this.distribuicao.getUltimoNSU();
    }

    @Override
    public Long getMaxNSU() {
      return this.distribuicao.getMaximoNSU();
    }

    @Override
    public List<DocDist> getDocs() {
      // Built only on the first call; later calls return the same list instance, including any
      // changes a caller made to it.
      if (this.docs == null) {
        this.docs = new ArrayList<>();
        List<ERetornoDistribuicao> retornos = this.distribuicao.getRetornos();

        // A null list of returned items yields an empty list rather than null.
        if (retornos != null) {
          for (ERetornoDistribuicao retorno : retornos) {
            try {
              // Each item becomes a typed document built from the interested party's CNPJ, the
              // item's XML and its NSU. Items for which the factory returns null are left out.
              DocDist docDist = MDeXBeanFactory.getInstance().getDocDist(getCnpjInteressado(), retorno.getXmlDoc(), retorno.getNsu());

              if (docDist != null) {
                this.docs.add(docDist);
              }
            } catch (XbeanParseException e) {
              LOGGER.error("Falha ao parsear o XML descompactado de distribuicao", e);
            }
          }
        }
      }

      return this.docs;
    }

    /**
     * Always false here, so a stored record never asks the caller to repeat the query.
     */
    @Override
    public boolean isConsultarNovamente() {
      return false;
    }
  }
}
