/*
 * Wraps a CT-e 2.00 XMLBeans document (CTeDocument holding a TCTe) and exposes its fields through
 * the ECTe and MensagemEletronicaXmlCte API. Getters read straight from the InfCte tree, and
 * setters write back into the same tree, so every change shows up in later serialization.
 * Instances come only from the static newInstance factories, which accept XML text, a TCTe or an
 * existing CTeDocument. Methods about the tomador all branch on the 0-4 code from getTomador to
 * pick the party. The montar* methods build enviCTe, retConsReciCTe and cteProc XML from this
 * document and from the lote state in eme, and montarLoteFromProc does the reverse by parsing a
 * cteProc into a new lote.
 */
package br.com.zenmeren.cte2_00.entidade.xbean;

import br.com.zenmeren.cte.entidade.ECTe;
import br.com.zenmeren.cte.entidade.ECTeLoteCTe;
import br.com.zenmeren.cte.entidade.ELoteCTe;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlCte;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.nfe.util.ChaveAcessoUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtilCte;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.ValidacaoException;
import br.inf.portalfiscal.cte2_00.CTeDocument;
import br.inf.portalfiscal.cte2_00.CteProcDocument;
import br.inf.portalfiscal.cte2_00.EnviCTeDocument;
import br.inf.portalfiscal.cte2_00.RetConsReciCTeDocument;
import br.inf.portalfiscal.cte2_00.TAmb;
import br.inf.portalfiscal.cte2_00.TCTe;
import br.inf.portalfiscal.cte2_00.TCodUfIBGE;
import br.inf.portalfiscal.cte2_00.TEndereco;
import br.inf.portalfiscal.cte2_00.TEnviCTe;
import br.inf.portalfiscal.cte2_00.TImp;
import br.inf.portalfiscal.cte2_00.TProtCTe;
import br.inf.portalfiscal.cte2_00.TRetConsReciCTe;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3.x2000.x09.xmldsig.SignatureType;

@SuppressWarnings("deprecation")
public class ECTeXbean_2_00 extends ECTe implements MensagemEletronicaXmlCte
{
  private static final long serialVersionUID = -1501354488519750873L;

  private static Logger log = Logger.getLogger(ECTeXbean_2_00.class);

  /**
   * CTe element that every accessor reads and writes. In the TCTe constructor it is read back from
   * cteDoc after setCTe, so edits reach the element the serialized document holds rather than the
   * caller's object.
   */
  private final TCTe tCTe;

  /**
   * Document that getXml and montarXmlLote serialize. It is null when the instance was built from
   * null XML or a null document.
   */
  private CTeDocument cteDoc;

  /**
   * Message pojo that supplies the current lote, receiving UF, access key and digest to
   * montarRetConsReciCte. The parsing and TCTe paths never read it.
   */
  private final EMensagemEletronicaPojo eme;

  /**
   * Parses with the CTeDocument type so the root must be a CTe element. A null xml passes a null
   * document on, which leaves tCTe and cteDoc null and makes isValid return false.
   */
  private ECTeXbean_2_00(String xml, EMensagemEletronicaPojo eme) throws XmlException
  {
    this(xml != null ? CTeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(CTeDocument.type)) : null, eme);
  }

  private ECTeXbean_2_00(TCTe tCTe, EMensagemEletronicaPojo eme)
  {
    this.eme = eme;
    this.cteDoc = CTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(CTeDocument.type));
    this.cteDoc.setCTe(tCTe);
    this.tCTe = this.cteDoc.getCTe();
  }

  private ECTeXbean_2_00(CTeDocument cteDoc, EMensagemEletronicaPojo eme)
  {
    this.cteDoc = cteDoc;
    this.eme = eme;
    this.tCTe = cteDoc != null ? cteDoc.getCTe() : null;
  }

  /**
   * Turns the XMLBeans parse failure into XbeanParseException, so callers only handle the
   * project's exception type.
   */
  public static ECTeXbean_2_00 newInstance(String xml, EMensagemEletronicaPojo eme) throws XbeanParseException
  {
    try
    {
      return new ECTeXbean_2_00(xml, eme);
    }
    catch (XmlException e)
    {
      throw new XbeanParseException(e);
    }
  }

  public static ECTeXbean_2_00 newInstance(TCTe tCTe, EMensagemEletronicaPojo eme)
  {
    return new ECTeXbean_2_00(tCTe, eme);
  }

  public static ECTeXbean_2_00 newInstance(CTeDocument cteDoc, EMensagemEletronicaPojo eme)
  {
    return new ECTeXbean_2_00(cteDoc, eme);
  }

  public String getJustificativa()
  {
    return this.tCTe.getInfCte().getIde().getXJust();
  }

  /**
   * A null or blank justification removes the xJust element instead of writing an empty value, so
   * the serialized XML leaves the element out.
   */
  public void setJustificativa(String justificativa)
  {
    if (StringUtils.isNotBlank(justificativa))
    {
      this.tCTe.getInfCte().getIde().setXJust(justificativa);
    }
    else
    {
      this.tCTe.getInfCte().getIde().setXJust(null);
      this.tCTe.getInfCte().getIde().unsetXJust();
    }
  }

  /**
   * Returns null when dhCont is absent or blank. The pattern has no zone offset, so the text is
   * read in the JVM default time zone.
   */
  public Date getDataHoraEntradaContingencia()
  {
    String dh = this.tCTe.getInfCte().getIde().getDhCont();
    if (StringUtils.isBlank(dh))
      return null;
    return Data.toDate(dh, "yyyy-MM-dd'T'HH:mm:ss");
  }

  /**
   * Writes the timestamp without a zone offset, in the same pattern the getter reads. A null
   * argument removes dhCont entirely.
   */
  public void setDataHoraEntradaContingencia(Date dh)
  {
    if (dh != null)
    {
      this.tCTe.getInfCte().getIde().setDhCont(Data.formatar(dh, "yyyy-MM-dd'T'HH:mm:ss"));
    }
    else
    {
      this.tCTe.getInfCte().getIde().setDhCont(null);
      this.tCTe.getInfCte().getIde().unsetDhCont();
    }
  }

  /**
   * Builds the key from the InfCte fields, including tpEmis, and pairs it with the version from
   * getVersaoMe.
   */
  public ChaveAcesso getChaveAcesso()
  {
    return new ChaveAcesso(ChaveAcessoUtil.montarChaveAcessoComTpEmis(this.tCTe.getInfCte()), getVersaoMe());
  }

  /**
   * The destinatário holds either a CNPJ or a CPF, so this returns null both when the party is
   * missing and when only a CPF is set.
   */
  public UCpfCnpj getCnpjDest()
  {
    if ((this.tCTe != null) && (this.tCTe.getInfCte() != null) && (this.tCTe.getInfCte().getDest() != null)
        && (StringUtils.isNotBlank(this.tCTe.getInfCte().getDest().getCNPJ())))
    {
      return new UCpfCnpj(this.tCTe.getInfCte().getDest().getCNPJ());
    }
    return null;
  }

  public UCpfCnpj getCpfDest()
  {
    if ((this.tCTe != null) && (this.tCTe.getInfCte() != null) && (this.tCTe.getInfCte().getDest() != null)
        && (StringUtils.isNotBlank(this.tCTe.getInfCte().getDest().getCPF())))
    {
      return new UCpfCnpj(this.tCTe.getInfCte().getDest().getCPF());
    }
    return null;
  }

  /**
   * Dispatches on the tomador code: 0 remetente, 1 expedidor, 2 recebedor, 3 destinatário, 4 the
   * party described in ide/toma4. Any other code, or case 4 without a toma4 CNPJ, falls through to
   * null.
   */
  public UCpfCnpj getCnpjTomador()
  {
    switch (getTomador())
    {
      case 0:
        return getCnpjRem();
      case 1:
        return getCnpjExped();
      case 2:
        return getCnpjReceb();
      case 3:
        return getCnpjDest();
      case 4:
        if ((this.tCTe != null) && (this.tCTe.getInfCte() != null) && (this.tCTe.getInfCte().getIde().getToma4() != null)
            && (this.tCTe.getInfCte().getIde().getToma4().getCNPJ() != null))
        {
          return new UCpfCnpj(this.tCTe.getInfCte().getIde().getToma4().getCNPJ());
        }
    }
    return null;
  }

  /**
   * Same dispatch as getCnpjTomador, but it returns the CPF of the chosen party.
   */
  public UCpfCnpj getCpfTomador()
  {
    switch (getTomador())
    {
      case 0:
        return getCpfRem();
      case 1:
        return getCpfExped();
      case 2:
        return getCpfReceb();
      case 3:
        return getCpfDest();
      case 4:
        if ((this.tCTe != null) && (this.tCTe.getInfCte() != null) && (this.tCTe.getInfCte().getIde().getToma4() != null)
            && (this.tCTe.getInfCte().getIde().getToma4().getCPF() != null))
        {
          return new UCpfCnpj(this.tCTe.getInfCte().getIde().getToma4().getCPF());
        }
    }
    return null;
  }

  public TCTe.InfCte.Rem getRemetente()
  {
    return this.tCTe.getInfCte().getRem();
  }

  public TCTe.InfCte.Exped getExpedidor()
  {
    return this.tCTe.getInfCte().getExped();
  }

  public TCTe.InfCte.Receb getRecebedor()
  {
    return this.tCTe.getInfCte().getReceb();
  }

  public TCTe.InfCte.Dest getDestinatario()
  {
    return this.tCTe.getInfCte().getDest();
  }

  public TCTe.InfCte.Ide.Toma4 getToma4()
  {
    return this.tCTe.getInfCte().getIde().getToma4();
  }

  /**
   * Uses the tomador code dispatch to return the chosen party's IE. It returns null when that
   * party element is absent or the code is outside 0-4.
   */
  public String getTomadorIE()
  {
    switch (getTomador())
    {
      case 0:
        return this.getRemetente() != null ? getRemetente().getIE() : null;
      case 1:
        return this.getExpedidor() != null ? getExpedidor().getIE() : null;
      case 2:
        return this.getRecebedor() != null ? getRecebedor().getIE() : null;
      case 3:
        return this.getDestinatario() != null ? getDestinatario().getIE() : null;
      case 4:
        return this.getToma4() != null ? getToma4().getIE() : null;
    }
    return null;
  }

  /**
   * Looks up the UF by the sigla in the chosen party's address. A party that is present is
   * expected to carry its address, because only the party itself is null-checked.
   */
  public UF getTomadorUF()
  {
    switch (getTomador())
    {
      case 0:
        return this.getRemetente() != null ? UF.fromSigla(getRemetente().getEnderReme().getUF().toString()) : null;
      case 1:
        return this.getExpedidor() != null ? UF.fromSigla(getExpedidor().getEnderExped().getUF().toString()) : null;
      case 2:
        return this.getRecebedor() != null ? UF.fromSigla(getRecebedor().getEnderReceb().getUF().toString()) : null;
      case 3:
        return this.getDestinatario() != null ? UF.fromSigla(getDestinatario().getEnderDest().getUF().toString()) : null;
      case 4:
        return this.getToma4() != null ? UF.fromSigla(getToma4().getEnderToma().getUF().toString()) : null;
    }
    return null;
  }

  public UCpfCnpj getCnpjRem()
  {
    if ((this.tCTe != null) && (this.tCTe.getInfCte() != null) && (this.tCTe.getInfCte().getRem() != null)
        && (StringUtils.isNotBlank(this.tCTe.getInfCte().getRem().getCNPJ())))
    {
      return new UCpfCnpj(this.tCTe.getInfCte().getRem().getCNPJ());
    }
    return null;
  }

  public UCpfCnpj getCpfRem()
  {
    if ((this.tCTe != null) && (this.tCTe.getInfCte() != null) && (this.tCTe.getInfCte().getRem() != null)
        && (StringUtils.isNotBlank(this.tCTe.getInfCte().getRem().getCPF())))
    {
      return new UCpfCnpj(this.tCTe.getInfCte().getRem().getCPF());
    }
    return null;
  }

  public UCpfCnpj getCnpjExped()
  {
    if ((this.tCTe != null) && (this.tCTe.getInfCte() != null) && (this.tCTe.getInfCte().getExped() != null)
        && (StringUtils.isNotBlank(this.tCTe.getInfCte().getExped().getCNPJ())))
    {
      return new UCpfCnpj(this.tCTe.getInfCte().getExped().getCNPJ());
    }
    return null;
  }

  public UCpfCnpj getCpfExped()
  {
    if ((this.tCTe != null) && (this.tCTe.getInfCte() != null) && (this.tCTe.getInfCte().getExped() != null)
        && (StringUtils.isNotBlank(this.tCTe.getInfCte().getExped().getCPF())))
    {
      return new UCpfCnpj(this.tCTe.getInfCte().getExped().getCPF());
    }
    return null;
  }

  public UCpfCnpj getCnpjReceb()
  {
    if ((this.tCTe != null) && (this.tCTe.getInfCte() != null) && (this.tCTe.getInfCte().getReceb() != null)
        && (StringUtils.isNotBlank(this.tCTe.getInfCte().getReceb().getCNPJ())))
    {
      return new UCpfCnpj(this.tCTe.getInfCte().getReceb().getCNPJ());
    }
    return null;
  }

  public UCpfCnpj getCpfReceb()
  {
    if ((this.tCTe != null) && (this.tCTe.getInfCte() != null) && (this.tCTe.getInfCte().getReceb() != null)
        && (StringUtils.isNotBlank(this.tCTe.getInfCte().getReceb().getCPF())))
    {
      return new UCpfCnpj(this.tCTe.getInfCte().getReceb().getCPF());
    }
    return null;
  }

  /**
   * Converts the ide UF enum to its sigla text and maps it to UF, for example a UFIni of SP gives
   * UF.fromSigla("SP").
   */
  public UF getUfInicioServico()
  {
    return UF.fromSigla(this.tCTe.getInfCte().getIde().getUFIni().toString());
  }

  public UF getUfFimServico()
  {
    return UF.fromSigla(this.tCTe.getInfCte().getIde().getUFFim().toString());
  }

  public UF getUfEmitenteServico()
  {
    return UF.fromSigla(this.tCTe.getInfCte().getIde().getUFEnv().toString());
  }

  /**
   * Replaces the T separator with a space and parses with yyyy-MM-dd HH:mm:ss in the default time
   * zone, so text shaped like yyyy-MM-ddTHH:mm:ss gives that local time. A value without T is read
   * as midnight of that day. SimpleDateFormat.parse stops after the seconds, so any trailing
   * offset text is ignored, and parse errors surface as RuntimeException.
   */
  public Date getDataEmissao()
  {
    Date hoje = null;
    try
    {
      String dhEmi = this.tCTe.getInfCte().getIde().getDhEmi();
      if(dhEmi.contains("T"))
      {
        String[] strings = dhEmi.split("T");  
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        hoje = dateFormat.parse(strings[0] + " " + strings[1]);
      }
      else
      {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        hoje = dateFormat.parse(dhEmi + " 00:00:00") ;
      }
    }
    catch (ParseException e)
    {
      throw new RuntimeException(e);
    }
    return hoje;
  }

  /**
   * nCT is stored as text, and a non-numeric value makes parseInt throw NumberFormatException.
   */
  public Integer getNumrDocumentoFiscal()
  {
    return Integer.parseInt(this.tCTe.getInfCte().getIde().getNCT());
  }

  public Integer getSerie()
  {
    return Integer.parseInt(this.tCTe.getInfCte().getIde().getSerie());
  }

  /**
   * Keeps the Id attribute ("CTe" followed by the unmasked 44-character key) consistent with the
   * cCT and cDV fields in ide, which the key also contains.
   */
  public void setChaveAcesso(ChaveAcesso chave)
  {
    TCTe.InfCte inf = this.tCTe.getInfCte();
    inf.setId("CTe" + chave.getNoMask());
    inf.getIde().setCCT(chave.getCodigoNumerico());
    inf.getIde().setCDV(chave.getDv());
  }

  /**
   * Destinatário holds either a CNPJ or a CPF, so any CPF is removed before the CNPJ is written.
   * When there is no destinatário the call does nothing.
   */
  public void setCnpjDest(UCpfCnpj cnpjDest)
  {
    TCTe.InfCte.Dest dest = this.tCTe.getInfCte().getDest();
    if (dest != null)
    {
      if (dest.isSetCPF())
        dest.unsetCPF();
      dest.setCNPJ(cnpjDest.getNoMask());
    }
  }

  /**
   * Mirror of setCnpjDest: removes any CNPJ before writing the CPF, and does nothing when the
   * destinatário is absent.
   */
  public void setCpfDest(UCpfCnpj cpfDest)
  {
    TCTe.InfCte.Dest dest = this.tCTe.getInfCte().getDest();
    if (dest != null)
    {
      if (dest.isSetCNPJ())
        dest.unsetCNPJ();
      dest.setCPF(cpfDest.getNoMask());
    }
  }

  /**
   * Formats date and time separately in the default time zone and joins them with T, without an
   * offset, which matches what getDataEmissao parses. It then reports the change through the
   * inherited xmlModificado with the current emission type.
   */
  public void setDataEmissao(Date dataEmissao)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTime(dataEmissao);

    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    String data = dateFormat.format(dataEmissao);
    String time = timeFormat.format(dataEmissao);
    this.tCTe.getInfCte().getIde().setDhEmi(data + "T" + time);
    this.xmlModificado(getTipoEmissao());
  }

  public void setNumrDocumentoFiscal(Integer numrDocFiscal)
  {
    this.tCTe.getInfCte().getIde().setNCT(numrDocFiscal.toString());
  }

  public void setSerie(Integer serie)
  {
    this.tCTe.getInfCte().getIde().setSerie(serie.toString());
  }

  /**
   * cUF holds the numeric IBGE code of the receiving state, so the lookup goes by code rather than
   * by sigla.
   */
  public UF getUfReceptora()
  {
    return UF.fromCodigo(this.tCTe.getInfCte().getIde().getCUF().toString());
  }

  public void setUfReceptora(UF uf)
  {
    this.tCTe.getInfCte().getIde().setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
  }

  /**
   * Returns null when tpAmb is absent, and otherwise maps its integer value to TIPO_AMBIENTE.
   */
  public TIPO_AMBIENTE getAmbiente()
  {
    TAmb.Enum tamb = this.tCTe.getInfCte().getIde().getTpAmb();
    return tamb != null ? TIPO_AMBIENTE.fromValue(tamb.intValue()) : null;
  }

  public void setAmbiente(TIPO_AMBIENTE ambiente)
  {
    this.tCTe.getInfCte().getIde().setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
  }

  public UCpfCnpj getCnpjEmit()
  {
    if ((this.tCTe != null) && (this.tCTe.getInfCte() != null) && (this.tCTe.getInfCte().getEmit() != null)
        && (StringUtils.isNotBlank(this.tCTe.getInfCte().getEmit().getCNPJ())))
    {
      return new UCpfCnpj(this.tCTe.getInfCte().getEmit().getCNPJ());
    }
    return null;
  }

  public void setCnpjEmit(UCpfCnpj cnpjEmit)
  {
    TCTe.InfCte.Emit emit = this.tCTe.getInfCte().getEmit();
    emit.setCNPJ(cnpjEmit.getNoMask());
  }

  public String getRazaoSocialDest()
  {
    if ((this.tCTe != null) && (this.tCTe.getInfCte() != null) && (this.tCTe.getInfCte().getDest() != null))
    {
      return this.tCTe.getInfCte().getDest().getXNome();
    }
    return null;
  }

  /**
   * Reads the code from toma03 when present, otherwise from toma4. At least one of them must carry
   * a toma value for this to return a number, and callers switch on the unboxed result.
   */
  public Integer getTomador()
  {
    return this.tCTe.getInfCte().getIde().getToma03() != null && this.tCTe.getInfCte().getIde().getToma03().getToma() != null ? Integer.parseInt(this.tCTe
        .getInfCte().getIde().getToma03().getToma().toString()) : (this.tCTe.getInfCte().getIde().getToma4() != null && this.tCTe.getInfCte().getIde().getToma4().getToma() != null ? Integer
        .valueOf(Integer.parseInt(this.tCTe.getInfCte().getIde().getToma4().getToma().toString())) : null).intValue();
  }

  /**
   * Case 4 reads xNome straight from toma4 with no null check, unlike the other four branches.
   */
  public String getRazaoSocialTomador()
  {
    switch (getTomador())
    {
      case 0:
        return getRazaoSocialRem();
      case 1:
        return getRazaoSocialExped();
      case 2:
        return getRazaoSocialReceb();
      case 3:
        return getRazaoSocialDest();
      case 4:
        return this.tCTe.getInfCte().getIde().getToma4().getXNome();
    }
    return null;
  }

  public String getRazaoSocialRem()
  {
    if ((this.tCTe != null) && (this.tCTe.getInfCte() != null) && (this.tCTe.getInfCte().getRem() != null))
    {
      return this.tCTe.getInfCte().getRem().getXNome();
    }
    return null;
  }

  public String getRazaoSocialExped()
  {
    if ((this.tCTe != null) && (this.tCTe.getInfCte() != null) && (this.tCTe.getInfCte().getExped() != null))
    {
      return this.tCTe.getInfCte().getExped().getXNome();
    }
    return null;
  }

  public String getRazaoSocialReceb()
  {
    if ((this.tCTe != null) && (this.tCTe.getInfCte() != null) && (this.tCTe.getInfCte().getReceb() != null))
    {
      return this.tCTe.getInfCte().getReceb().getXNome();
    }
    return null;
  }

  public String getRazaoSocialEmit()
  {
    if ((this.tCTe != null) && (this.tCTe.getInfCte() != null) && (this.tCTe.getInfCte().getEmit() != null))
    {
      return this.tCTe.getInfCte().getEmit().getXNome();
    }
    return null;
  }

  /**
   * A null name is ignored and leaves the current xNome unchanged. Any other value is trimmed
   * before it is stored.
   */
  public void setRazaoSocialDest(String razaoSocialDest)
  {
    if (razaoSocialDest != null)
      this.tCTe.getInfCte().getDest().setXNome(razaoSocialDest.trim());
  }

  /**
   * Unlike setRazaoSocialDest, null is rejected with IllegalArgumentException instead of being
   * ignored.
   */
  public void setRazaoSocialEmit(String razaoSocialEmit)
  {
    if (razaoSocialEmit == null)
    {
      throw new IllegalArgumentException(razaoSocialEmit);
    }
    this.tCTe.getInfCte().getEmit().setXNome(razaoSocialEmit.trim());
  }

  public String getMunicipioEmitente()
  {
    return getMunicipio();
  }

  /**
   * Reads xMunEnv from ide, the municipality where the CT-e was sent.
   */
  public String getMunicipio()
  {
    return this.tCTe.getInfCte().getIde().getXMunEnv();
  }

  public String getCFOP()
  {
    return this.tCTe.getInfCte().getIde().getCFOP();
  }

  public String getMunicipioFim()
  {
    return this.tCTe.getInfCte().getIde().getXMunFim();
  }

  public String getMunicipioInicio()
  {
    return this.tCTe.getInfCte().getIde().getXMunIni();
  }

  /**
   * Writes the municipality in the emitter's address, not ide/xMunEnv, so getMunicipio does not
   * read back what this sets. Null is rejected.
   */
  public void setMunicipio(String municipio)
  {
    if (municipio == null)
    {
      throw new IllegalArgumentException(municipio);
    }
    this.tCTe.getInfCte().getEmit().getEnderEmit().setXMun(municipio.trim());
  }

  /**
   * Takes the digest from the XML signature's single reference. It returns null for an unsigned
   * document.
   */
  public String getDigestValue()
  {
    SignatureType sig = this.tCTe.getSignature();
    if (sig == null)
      return null;
    return XmlBeanUtil.getDigestValue(sig.getSignedInfo().getReference().getDigestValue());
  }

  /**
   * Always throws, because the digest comes only from the signature that getDigestValue reads.
   */
  public void setDigestValue(String digestValue)
  {
    throw new IllegalArgumentException("Propriedade nao deve ser setada por aqui");
  }

  /**
   * Serializes with tpEmis forced to match the contingency mode: FSDA gives 5, SVC_RS gives 7,
   * SVC_SP gives 8. Every other mode keeps the stored tpEmis.
   */
  public String getXmlContingenciaString()
  {
    switch (getTipoEmissao())
    {
      case FSDA:
        return getXml(TCTe.InfCte.Ide.TpEmis.X_5);
      case SVC_RS:
        return getXml(TCTe.InfCte.Ide.TpEmis.X_7);
      case SVC_SP:
        return getXml(TCTe.InfCte.Ide.TpEmis.X_8);
      default:
        return getXml(this.tCTe.getInfCte().getIde().getTpEmis());
    }
  }

  /**
   * Serializes with tpEmis forced to 1, whatever value is stored.
   */
  public String getXmlNormalString()
  {
    return getXml(TCTe.InfCte.Ide.TpEmis.X_1);
  }

  /**
   * Sets the requested tpEmis, serializes the whole document and then puts the previous value
   * back. The stored tpEmis is therefore the same after the call, and only the returned text
   * carries the override.
   */
  private String getXml(TCTe.InfCte.Ide.TpEmis.Enum pTpEmis)
  {
    TCTe.InfCte.Ide ide = this.tCTe.getInfCte().getIde();
    TCTe.InfCte.Ide.TpEmis.Enum tpEmis = ide.getTpEmis();
    ide.setTpEmis(pTpEmis);
    String xml = XmlBeanUtil.xmlText(this.cteDoc);
    ide.setTpEmis(tpEmis);
    return xml;
  }

  /**
   * The model from getModelo is passed along because the same tpEmis text can map to different
   * TIPO_EMISSAO values per document model.
   */
  public TIPO_EMISSAO getTipoEmissao()
  {
    return TIPO_EMISSAO.fromValue(this.tCTe.getInfCte().getIde().getTpEmis().toString(), getModelo());
  }

  public void setTipoEmissao(TIPO_EMISSAO tipoEmissao)
  {
    this.tCTe.getInfCte().getIde().setTpEmis(TCTe.InfCte.Ide.TpEmis.Enum.forString(tipoEmissao.getValueString()));
  }

  public CTeDocument getXmlObject()
  {
    return this.cteDoc;
  }

  public TCTe getTDFeXmlObject()
  {
    return this.tCTe;
  }

  public String getVersao()
  {
    return this.tCTe.getInfCte().getVersao();
  }

  public String getEnderecoDestUmaLinha()
  {
    return getEnderecoUmaLinha(this.tCTe.getInfCte().getDest().getEnderDest());
  }

  /**
   * Produces "xLgr, nro[, xCpl], xBairro, xMun-UF[, CEP]", with the bracketed parts added only
   * when set. For example, L, 10, no complement, B, M, SP and no CEP gives "L, 10, B, M-SP".
   */
  public static String getEnderecoUmaLinha(TEndereco ender)
  {
    StringBuilder sb = new StringBuilder(256);
    sb.append(ender.getXLgr()).append(", ").append(ender.getNro());
    if (ender.isSetXCpl())
      sb.append(", ").append(ender.getXCpl());
    sb.append(", ").append(ender.getXBairro()).append(", ").append(ender.getXMun()).append("-").append(ender.getUF());
    if (ender.isSetCEP())
      sb.append(", ").append(ender.getCEP());
    return sb.toString();
  }

  public String getTelefoneDest()
  {
    TCTe.InfCte.Dest dest = this.tCTe.getInfCte().getDest();
    return dest.getFone();
  }

  /**
   * Reports false only when construction received null input, which is the one way either field
   * can be null.
   */
  public boolean isValid()
  {
    if ((this.tCTe == null) || (this.cteDoc == null))
      return false;
    return true;
  }

  public String getInscricaoEstadualEmit()
  {
    if ((this.tCTe != null) && (this.tCTe.getInfCte() != null) && (this.tCTe.getInfCte().getEmit() != null))
    {
      return this.tCTe.getInfCte().getEmit().getIE();
    }
    return null;
  }

  public UF getUfDestinatario()
  {
    return UF.fromSigla(this.tCTe.getInfCte().getIde().getUFFim().toString());
  }

  /**
   * Returns the xTexto of the first obsCont whose xCampo matches ignoring case. It returns null
   * when compl is absent, the list is empty, nothing matches, or xCampo is null, because
   * equalsIgnoreCase(null) is false.
   */
  public String getObsCont(String xCampo)
  {
    if (this.tCTe.getInfCte().isSetCompl())
    {
      TCTe.InfCte.Compl compl = this.tCTe.getInfCte().getCompl();

      if ((compl.getObsContArray() == null) || (compl.getObsContArray().length <= 0))
        return null;
      for (TCTe.InfCte.Compl.ObsCont obs : compl.getObsContArray())
      {
        if (obs.getXCampo().equalsIgnoreCase(xCampo))
        {
          return obs.getXTexto();
        }
      }
    }
    return null;
  }

  /**
   * Builds one single-entry map per obsCont, keeping document order and repeated xCampo names that
   * a single map would merge. Without compl the list is empty.
   */
  public List<Map<String, String>> getObsContList()
  {
    List<Map<String, String>> lista = new ArrayList<Map<String, String>>();
    if (this.tCTe.getInfCte().isSetCompl())
    {
      TCTe.InfCte.Compl adic = this.tCTe.getInfCte().getCompl();

      if ((adic.getObsContArray() == null) || (adic.getObsContArray().length <= 0))
        return lista;
      for (TCTe.InfCte.Compl.ObsCont obs : adic.getObsContArray())
      {
        Map<String, String> map = new HashMap<String, String>();
        map.put(obs.getXCampo(), obs.getXTexto());
        lista.add(map);
      }
    }
    return lista;
  }

  /**
   * vTPrest is a decimal text such as "150.00", which becomes 150.0. A malformed value throws
   * NumberFormatException.
   */
  public Double getValorTotal()
  {
    if (this.tCTe != null)
    {
      return Double.parseDouble(this.tCTe.getInfCte().getVPrest().getVTPrest());
    }
    return null;
  }

  /**
   * Collects up to three recipients in this order: destinatário (CNPJ, else CPF), remetente, then
   * recebedor, each CNPJ-first. The expedidor is never included, and duplicates are not removed.
   */
  public List<UCpfCnpj> getCnpjDestinatariosEmail()
  {
    ArrayList<UCpfCnpj> cnpjs = new ArrayList<UCpfCnpj>();

    UCpfCnpj dest = getCnpjDest();

    if (dest != null)
    {
      cnpjs.add(dest);
    }
    else
    {
      dest = getCpfDest();
      if (dest != null)
      {
        cnpjs.add(dest);
      }
    }

    TCTe.InfCte inf = this.tCTe.getInfCte();
    if (inf.isSetRem())
    {
      TCTe.InfCte.Rem rem = inf.getRem();
      // The isSet check skips absent elements, and isNotBlank skips elements present but empty. A
      // blank CNPJ falls back to the CPF.
      if (rem.isSetCNPJ() && StringUtils.isNotBlank(rem.getCNPJ()))
      {
        cnpjs.add(new UCpfCnpj(rem.getCNPJ()));
      }
      else if (rem.isSetCPF() && StringUtils.isNotBlank(rem.getCPF()))
      {
        cnpjs.add(new UCpfCnpj(rem.getCPF()));
      }
    }

    if (inf.isSetReceb())
    {
      TCTe.InfCte.Receb receb = inf.getReceb();
      if (receb.isSetCNPJ() && StringUtils.isNotBlank(receb.getCNPJ()))
      {
        cnpjs.add(new UCpfCnpj(receb.getCNPJ()));
      }
      else if (receb.isSetCPF() && StringUtils.isNotBlank(receb.getCPF()))
      {
        cnpjs.add(new UCpfCnpj(receb.getCPF()));
      }
    }

    return cnpjs;
  }

  public void setVersaoAplicativoProcessador(String versao)
  {
    this.tCTe.getInfCte().getIde().setVerProc(versao);
  }

  /**
   * These enum fields hold numeric text, so parseInt of toString gives the code, for example a
   * modal of "01" gives 1.
   */
  public Integer getCodigoMunicipioFG()
  {
    return Integer.parseInt(this.tCTe.getInfCte().getIde().getCMunEnv().toString());
  }

  public Integer getFinalidade()
  {
    return Integer.parseInt(this.tCTe.getInfCte().getIde().getTpCTe().toString());
  }

  /**
   * forPag is optional in this layout, so its absence gives null instead of a parse error.
   */
  public Integer getFormaPagamento()
  {
    if (this.tCTe.getInfCte().getIde().getForPag() == null)
      return null;
    return Integer.parseInt(this.tCTe.getInfCte().getIde().getForPag().toString());
  }

  public String getNaturezaOperacao()
  {
    return this.tCTe.getInfCte().getIde().getNatOp();
  }

  public Integer getTipoOperacao()
  {
    return Integer.parseInt(this.tCTe.getInfCte().getIde().getTpServ().toString());
  }

  public Integer getModal()
  {
    return Integer.parseInt(this.tCTe.getInfCte().getIde().getModal().toString());
  }

  /**
   * Wraps this CTe in an enviCTe batch with this document's version and the given lote id. The
   * replaceAll adds the CT-e namespace to every literal "<CTe>" start tag in the output; a tag
   * carrying attributes or a prefix would not match.
   */
  public String montarXmlLote(Long idLote)
  {
    EnviCTeDocument enviDoc = EnviCTeDocument.Factory.newInstance();

    TEnviCTe envi = enviDoc.addNewEnviCTe();
    envi.setVersao(getVersao());
    envi.setIdLote(idLote.toString());
    envi.setCTeArray(new TCTe[] { this.cteDoc.getCTe() });

    return XmlBeanUtil.xmlText(enviDoc).replaceAll("<CTe>", "<CTe xmlns=\"http://www.portalfiscal.inf.br/cte\">");
  }

  /**
   * Builds a retConsReciCTe locally from the state held in eme's current lote and lote-message,
   * holding exactly one protCTe for this CT-e. Status, receipt number, protocol number and receipt
   * time are copied only when present, and the receipt time is given the receiving UF's time zone.
   * eme must be set and have a current lote.
   */
  public RetConsReciCTeDocument montarRetConsReciCte()
  {
    ELoteMensagemEletronicaPojo lme = this.eme.getLoteMeVigente();
    ELotePojo elote = lme.getLote();

    RetConsReciCTeDocument retDoc = RetConsReciCTeDocument.Factory.newInstance();

    TRetConsReciCTe ret = retDoc.addNewRetConsReciCTe();

    if (elote.getRetornoProcLote() != null)
    {
      ret.setCStat(elote.getRetornoProcLote().getCodigoString());
      ret.setXMotivo(elote.getRetornoProcLote().getDescricao());
    }
    ret.setCUF(TCodUfIBGE.Enum.forString(this.eme.getUfReceptora().getCodIbgeString()));
    if(elote.getNumrRecibo() != null)
    {
      ret.setNRec(elote.getNumrRecibo().toString());
    }
    ret.setTpAmb(XmlBeanUtilCte.getAmbiente2(elote.getAmbiente()));
    ret.setVerAplic(elote.getVersaoAplicativoSefaz());
    ret.setVersao(elote.getVersao());

    TProtCTe prot = ret.addNewProtCTe();

    prot.setVersao(elote.getVersao());

    TProtCTe.InfProt inf = prot.addNewInfProt();

    inf.setChCTe(this.eme.getChaveAcessoString());

    if (lme.getRetornoProcessamentoSefaz() != null)
    {
      inf.setCStat(lme.getRetornoProcessamentoSefaz().getCodigoString());
      inf.setXMotivo(lme.getRetornoProcessamentoSefaz().getDescricao());
    }
    if (elote.getDataHoraProcessamento() != null)
    {
      Calendar cal = Calendar.getInstance();
      cal.setTime(elote.getDataHoraProcessamento());
      cal.setTimeZone(TimeZone.getTimeZone(this.eme.getUfReceptora().getTimezoneID()));
      inf.setDhRecbto(cal);
    }

    inf.setDigVal(XmlBeanUtil.getBytesDigestValue(this.eme.getDigestValue()));

    // The protocol number is used both as nProt and, prefixed with "ID", as the infProt Id
    // attribute.
    if (lme.getNProtAutorizacao() != null)
    {
      inf.setId("ID" + lme.getNProtAutorizacao().toString());
      inf.setNProt(lme.getNProtAutorizacao().toString());
    }

    inf.setTpAmb(br.inf.portalfiscal.cte2_00.TAmb.Enum.forString(elote.getAmbiente().getValueString()));

    inf.setVerAplic(elote.getVersaoAplicativoSefaz());

    return retDoc;
  }

  /**
   * Pairs this document's CTe with the given protocol under a cteProc element carrying the CT-e
   * version.
   */
  public CteProcDocument montarProcCte(TProtCTe prot)
  {
    CteProcDocument procDoc = CteProcDocument.Factory.newInstance();

    CteProcDocument.CteProc proc = procDoc.addNewCteProc();

    proc.setVersao(this.tCTe.getInfCte().getVersao());
    proc.setCTe(this.tCTe);

    proc.setProtCTe(prot);

    return procDoc;
  }

  /**
   * Takes protCTe index 0, which montarRetConsReciCte always adds, so the array is never empty
   * here.
   */
  public XmlObject montarProc()
  {
    RetConsReciCTeDocument ret = montarRetConsReciCte();

    return montarProcCte(ret.getRetConsReciCTe().getProtCTeArray(0));
  }

  public String montarProcString()
  {
    return XmlBeanUtil.procToString(montarProc());
  }

  /**
   * Parses a cteProc, creates a lote with montar() and fills its first lote-message with the
   * parsed CTe and its protocol. It throws ValidacaoException unless the protocol status counts as
   * an authorization.
   */
  public ELotePojo montarLoteFromProc(String xml) throws ValidacaoException
  {
    CteProcDocument proc;
    try
    {
      proc = CteProcDocument.Factory.parse(xml,
          new org.apache.xmlbeans.XmlOptions().setDocumentType(CteProcDocument.type));
    }
    catch (XmlException e1)
    {
      throw new RuntimeException("Erro inesperado: " + e1.getMessage(), e1);
    }

    TCTe cteDoProc = proc.getCteProc().getCTe();

    ELoteCTe elote = new ELoteCTe();
    elote.montar();
    List<ECTeLoteCTe> lmes = elote.getListLoteMensagemEletronica();
    // The ERP lote id is fixed at 1 for lotes rebuilt from a proc.
    elote.setIdLoteERP(1L);
    ECTeLoteCTe lme = lmes.get(0);
    EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
    eme.setXmlObject(cteDoProc);
    eme.ligarAoXml(true);

    //E-MAIL DO DESTINATARIO, QUANDO HOUVER, VAI NO CONTEUDO CUSTOMIZADO
    if(cteDoProc.getInfCte().getDest() != null && cteDoProc.getInfCte().getDest().getEmail() != null )
    {
      EConteudoCustomizado custom = new EConteudoCustomizado();
      custom.addEmailComModelo(cteDoProc.getInfCte().getDest().getEmail(), MODELO_ME.CTE);
      eme.setXmlConteudoCustomizado(custom.getXmlConteudoCustomizado());
    }
    else
      eme.setXmlConteudoCustomizado("");

    TProtCTe.InfProt infProt = proc.getCteProc().getProtCTe().getInfProt();

    // cStat is parsed as an integer before the status check, so non-numeric text throws
    // NumberFormatException instead of ValidacaoException.
    lme.setCodigoRetornoProcessamentoSefaz(Integer.parseInt(infProt.getCStat()));
    elote.setVersaoAplicativoSefaz(infProt.getVerAplic());

    Mensagem cstat = lme.getRetornoProcessamentoSefaz();
    if (!cstat.isAutorizacaoHomologada())
    {
      String msg = String.format("O documento '%s' esta com status diferente de autorizado: %s",
          new Object[] { eme.getChaveAcessoString(), cstat.getDescricao() });
      throw new ValidacaoException(msg);
    }

    // A missing nProt does not stop the import; the lote keeps no protocol number and only a
    // warning is logged.
    if (infProt.isSetNProt())
      lme.setNProtAutorizacao(Long.parseLong(infProt.getNProt()));
    else
    {
      log.warn("O numero do protocolo da ME nao veio no proc: " + eme.getChaveAcessoString());
    }

    // Every lote timestamp (processing, local processing, sending, receipt and local receipt) is
    // set to the proc's dhRecbto, because the proc records no other times.
    Date time = infProt.getDhRecbto().getTime();
    elote.setDataHoraProcessamento(time);
    elote.setDataHoraProcessamentoLocal(time);
    elote.setDataHoraEnvio(time);
    elote.setDataHoraRecibo(time);
    elote.setDataHoraReciboLocal(time);

    eme.setTipoConteudoCustomizado("tpcustom-cte-xmlsefaz");

    return elote;
  }

   /**
    * Always throws NotImplementedException; this version does not rebuild cancellation lotes.
    */
   public ELotePojo montarLoteFromProcCanc(String xml) throws ValidacaoException
  {
    throw new NotImplementedException("Cancelamento de CTe 2 nao implementado");
  }

  /**
   * The sincrono flag is ignored, so the result is the same batch XML as montarXmlLote(idLote).
   */
  public String montarXmlLote(Long idLote, boolean sincrono)
  {
    return montarXmlLote(idLote);
  }

  /**
   * Checks the ICMS groups in a fixed order (00, 20, 60, 90, OutraUF) and returns the first
   * non-blank value. For group 60 that value is vICMSSTRet. Any other group, or all-blank values,
   * gives null.
   */
  public String getVicms()
  {
    TImp icms = this.tCTe.getInfCte().getImp().getICMS();
    if (icms.getICMS00() != null && StringUtils.isNotBlank(icms.getICMS00().getVICMS()))
      return icms.getICMS00().getVICMS();
    if (icms.getICMS20() != null && StringUtils.isNotBlank(icms.getICMS20().getVICMS()))
      return icms.getICMS20().getVICMS();
    if (icms.getICMS60() != null && StringUtils.isNotBlank(icms.getICMS60().getVICMSSTRet()))
      return icms.getICMS60().getVICMSSTRet();
    if (icms.getICMS90() != null && StringUtils.isNotBlank(icms.getICMS90().getVICMS()))
      return icms.getICMS90().getVICMS();
    if (icms.getICMSOutraUF() != null && StringUtils.isNotBlank(icms.getICMSOutraUF().getVICMSOutraUF()))
      return icms.getICMSOutraUF().getVICMSOutraUF();
    return null;
  }

  /**
   * Reads the cargo value from infCTeNorm, which is assumed to be present.
   */
  public String getVCarga()
  {
    return this.tCTe.getInfCte().getInfCTeNorm().getInfCarga().getVCarga();
  }

  public String getVTPrest()
  {
    return this.tCTe.getInfCte().getVPrest().getVTPrest();
  }
  
  public String getEmailDest()
  {
    if ((this.tCTe != null) && (this.tCTe.getInfCte() != null) && (this.tCTe.getInfCte().getDest() != null))
    {
      return this.tCTe.getInfCte().getDest().getEmail();
    }
    return null;
  }

  public String getDataEmissaoString()
  {
    return this.tCTe.getInfCte().getIde().getDhEmi();
  }

  /**
   * Passes the raw dhEmi text together with the sending UF (ide/UFEnv) to Timezone.getTimezone.
   */
  public String getTimeDataEmissaoString()
  {
    return Timezone.getTimezone(getDataEmissaoString(), getUfEmitenteServico());
  }

}
