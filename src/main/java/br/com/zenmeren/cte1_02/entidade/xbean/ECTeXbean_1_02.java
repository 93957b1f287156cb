/*
 * Wraps one CT-e XML document, held as an XMLBeans tree, behind the generic electronic-message
 * interface, so the rest of the program can read and change its fields without touching the schema
 * types. A wrapper is built by one of the newInstance factories from raw XML, a TCTe element or a
 * CTeDocument. Every getter and setter then works on the same TCTe node inside cteDoc, so changes
 * show up in any later serialization. It also serializes the document, wraps it in a submission
 * batch, rebuilds a receipt response and a processed document from the lot data in eme, and turns
 * processed or cancellation XML into a new lot.
 */
package br.com.zenmeren.cte1_02.entidade.xbean;

import br.com.zenmeren.cte.entidade.ECTe;
import br.com.zenmeren.cte.entidade.ECTeLoteCTe;
import br.com.zenmeren.cte.entidade.ELoteCTe;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELoteNFe;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ENFeLoteNFePojo;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlCte;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.nfe.util.ChaveAcessoUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtilCte;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.ValidacaoException;
import br.inf.portalfiscal.cte.CTeDocument;
import br.inf.portalfiscal.cte.CteProcDocument;
import br.inf.portalfiscal.cte.EnviCTeDocument;
import br.inf.portalfiscal.cte.ProcCancCTeDocument;
import br.inf.portalfiscal.cte.RetConsReciCTeDocument;
import br.inf.portalfiscal.cte.TAmb;
import br.inf.portalfiscal.cte.TCTe;
import br.inf.portalfiscal.cte.TCTe.InfCte;
import br.inf.portalfiscal.cte.TCTe.InfCte.Compl.ObsCont;
import br.inf.portalfiscal.cte.TCTe.InfCte.Emit;
import br.inf.portalfiscal.cte.TCTe.InfCte.Ide;
import br.inf.portalfiscal.cte.TCTe.InfCte.Ide.TpEmis;
import br.inf.portalfiscal.cte.TCodUfIBGE;
import br.inf.portalfiscal.cte.TEndereco;
import br.inf.portalfiscal.cte.TEnviCTe;
import br.inf.portalfiscal.cte.TProtCTe;
import br.inf.portalfiscal.cte.TRetCancCTe;
import br.inf.portalfiscal.cte.TRetConsReciCTe;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3.x2000.x09.xmldsig.SignatureType;

/**
 * Implementacao da classe {@link ECTe} que conhece o xmlbeans.
 */
public class ECTeXbean_1_02 extends ECTe implements MensagemEletronicaXmlCte {

	private static final long serialVersionUID = -1501354488519750873L;

    /**
     * Shared by every instance; used only to warn when a processed document has no protocol
     * number.
     */
    private static Logger log = Logger.getLogger(ECTeXbean_1_02.class);

    /**
     * Root CT-e element, pointing into cteDoc; null only when the wrapper was built from null XML
     * or a null document, which isValid reports as false.
     */
    private final TCTe tCTe;
    /**
     * Document that owns tCTe; every serialization in this class starts from it, so it must stay
     * in step with tCTe.
     */
    private final CTeDocument cteDoc;
    /**
     * Persisted message whose current lot supplies the data for montarRetConsReciCte; the other
     * methods do not read it.
     */
    private final EMensagemEletronicaPojo eme;

    /**
     * Construtor com string apenas para este arquivo.
     * @param xml o xml, pode ser nulo.
     * @throws XmlException se o xml nao puder ser lido.
     */
    private ECTeXbean_1_02(String xml, EMensagemEletronicaPojo eme) throws XmlException {
        // Setting the document type makes XMLBeans parse the text as a CTeDocument; a null string
        // skips parsing and leads to a wrapper with both fields null.
        this(xml != null ? CTeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(CTeDocument.type)) : null, eme);
    }

    private ECTeXbean_1_02(TCTe tCTe, EMensagemEletronicaPojo eme) {
        this.eme = eme;
        // A fresh document is created even for an element parsed elsewhere, so cteDoc is never
        // null on this path.
        this.cteDoc = CTeDocument.Factory.newInstance();
        this.cteDoc.setCTe(tCTe);
        // tCTe is read back from the document rather than taken from the argument, so the field
        // points at the element held inside cteDoc and edits made through it appear when cteDoc is
        // serialized.
        this.tCTe = this.cteDoc.getCTe();
    }

    private ECTeXbean_1_02(CTeDocument cteDoc, EMensagemEletronicaPojo eme) {
        this.cteDoc = cteDoc;
        this.eme = eme;
        // A null document gives a null tCTe instead of throwing, so isValid can report the failure
        // later.
        this.tCTe = (cteDoc != null ? cteDoc.getCTe() : null);
    }

    /**
     * Turns the checked XMLBeans parse error into the module's XbeanParseException; null XML does
     * not fail here and yields an invalid wrapper.
     */
    public static ECTeXbean_1_02 newInstance(String xml, EMensagemEletronicaPojo eme) throws XbeanParseException {
        try {
            return new ECTeXbean_1_02(xml, eme);
        } catch (XmlException e) {
            throw new XbeanParseException(e);
        }
    }

    public static ECTeXbean_1_02 newInstance(TCTe tCTe, EMensagemEletronicaPojo eme) {
        return new ECTeXbean_1_02(tCTe, eme);
    }

    public static ECTeXbean_1_02 newInstance(CTeDocument cteDoc, EMensagemEletronicaPojo eme) {
        return new ECTeXbean_1_02(cteDoc, eme);
    }

    @Override
    public ChaveAcesso getChaveAcesso() {
        // The key digits are assembled from the infCte data by ChaveAcessoUtil and tagged with the
        // version from getVersaoMe; a wrapper with a null tCTe fails here.
        return new ChaveAcesso(ChaveAcessoUtil.montarChaveAcesso(tCTe.getInfCte()), getVersaoMe());
    }

    @Override
    public UCpfCnpj getCnpjDest() {
        // Returns null instead of throwing when any level is missing or the CNPJ is blank, so
        // callers can fall back to getCpfDest, as getCnpjDestinatariosEmail does.
        if (tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getDest() != null
        && StringUtils.isNotBlank(tCTe.getInfCte().getDest().getCNPJ())) {
            return new UCpfCnpj(tCTe.getInfCte().getDest().getCNPJ());
        } else {
            return null;
        }
    }

    @Override
    public UCpfCnpj getCpfDest() {
        if (tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getDest() != null
        && StringUtils.isNotBlank(tCTe.getInfCte().getDest().getCPF())) {
            return new UCpfCnpj(tCTe.getInfCte().getDest().getCPF());
        } else {
            return null;
        }
    }

    @Override
    public UF getUfInicioServico() {
        // The UF enum from the schema prints as its abbreviation, which fromSigla maps back; an
        // absent element makes toString throw.
        return UF.fromSigla(tCTe.getInfCte().getIde().getUFIni().toString());
    }

    @Override
    public UF getUfEmitenteServico() {
        return UF.fromSigla(tCTe.getInfCte().getIde().getUFEmi().toString());
    }

    @Override
    public Date getDataEmissao() {
        Date hoje = null;
        try {
            String dhEmi = tCTe.getInfCte().getIde().getDhEmi();

            // A value with a "T" holds a date and a time; one without it is treated as a bare
            // date.
            if (dhEmi.contains("T")) {
                //pega os valores separado com "T", a parte de data estará na posição 0 e a parte das horas na posição 1
                String[] strings = dhEmi.split("T");
                // Joining the parts with a space matches this pattern, so "yyyy-MM-ddTHH:mm:ss"
                // becomes "yyyy-MM-dd HH:mm:ss" and is read in the JVM default time zone.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                hoje = dateFormat.parse(strings[0] + " " + strings[1]);
            } else {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // A bare date gets midnight appended, so "yyyy-MM-dd" becomes "yyyy-MM-dd
                // 00:00:00".
                hoje = dateFormat.parse(dhEmi + " 00:00:00");
            }
            return hoje;
        } catch (ParseException e) {
            // Parse errors are rethrown unchecked because the interface method declares no checked
            // exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Integer getNumrDocumentoFiscal() {
        // nCT is stored as text; a non-numeric value throws NumberFormatException.
        return Integer.parseInt(tCTe.getInfCte().getIde().getNCT());
    }

    @Override
    public Integer getSerie() {
        return Integer.parseInt(tCTe.getInfCte().getIde().getSerie());
    }

    @Override
    public void setChaveAcesso(ChaveAcesso chave) {
        InfCte inf = tCTe.getInfCte();
        // The Id attribute is the unmasked key with the "CTe" prefix; cCT and cDV below are taken
        // from the same key so all three stay consistent.
        inf.setId("CTe" + chave.getNoMask());
        inf.getIde().setCCT(chave.getCodigoNumerico());
        inf.getIde().setCDV(chave.getDv());
    }

    @Override
    public void setCnpjDest(UCpfCnpj cnpjDest) {
        InfCte.Dest dest = tCTe.getInfCte().getDest();
        if (dest != null) {
            // CPF and CNPJ are alternatives in the destination, so the CPF is removed before the
            // CNPJ is written; with no destination element nothing changes.
            if (dest.isSetCPF()) {
                dest.unsetCPF();
            }
            dest.setCNPJ(cnpjDest.getNoMask());
        }
    }

    @Override
    public void setCpfDest(UCpfCnpj cpfDest) {
        InfCte.Dest dest = tCTe.getInfCte().getDest();
        if (dest != null) {
            // Mirror of setCnpjDest: the CNPJ is removed so only the CPF remains.
            if (dest.isSetCNPJ()) {
                dest.unsetCNPJ();
            }
            dest.setCPF(cpfDest.getNoMask());
        }
    }

    @Override
	public void setDataEmissao(Date dataEmissao) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dataEmissao);
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		// Both parts come from the same Date in the default time zone; joined with "T" they form
		// the shape that getDataEmissao reads back in its first branch.
		String data = dateFormat.format(dataEmissao);
		String time = timeFormat.format(dataEmissao);

	    // No zone offset is written, only date and time.
	    tCTe.getInfCte().getIde().setDhEmi(data + "T" + time);
	}

    @Override
    public void setNumrDocumentoFiscal(Integer numrDocFiscal) {
        tCTe.getInfCte().getIde().setNCT(numrDocFiscal.toString());
    }

    @Override
    public void setSerie(Integer serie) {
        tCTe.getInfCte().getIde().setSerie(serie.toString());
    }

    @Override
    public UF getUfReceptora() {
        // cUF holds the numeric state code, so the lookup is by code, not by abbreviation.
        return UF.fromCodigo(tCTe.getInfCte().getIde().getCUF().toString());
    }

    @Override
    public void setUfReceptora(UF uf) {
        // Inverse of getUfReceptora: the state's code string selects the schema enum value.
        tCTe.getInfCte().getIde().setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
    }

    @Override
    public TIPO_AMBIENTE getAmbiente() {
        TAmb.Enum tamb = tCTe.getInfCte().getIde().getTpAmb();
        // A missing tpAmb gives null instead of an exception.
        return tamb != null ? TIPO_AMBIENTE.fromValue(tamb.toString()) : null;
    }

    @Override
    public void setAmbiente(TIPO_AMBIENTE ambiente) {
        tCTe.getInfCte().getIde().setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
    }

    @Override
    public UCpfCnpj getCnpjEmit() {
        if (tCTe != null && tCTe.getInfCte() != null
                && tCTe.getInfCte().getEmit() != null
                && StringUtils.isNotBlank(tCTe.getInfCte().getEmit().getCNPJ())) {
            return new UCpfCnpj(tCTe.getInfCte().getEmit().getCNPJ());
        } else {
            return null;
        }
    }

    @Override
    public void setCnpjEmit(UCpfCnpj cnpjEmit) {
        Emit emit = tCTe.getInfCte().getEmit();
        emit.setCNPJ(cnpjEmit.getNoMask());
    }

    @Override
    public String getRazaoSocialDest() {
       if (tCTe != null && tCTe.getInfCte() != null
                && tCTe.getInfCte().getDest() != null) {
            return tCTe.getInfCte().getDest().getXNome();
       } else {
            return null;
       }
    }

    @Override
    public Integer getTomador() {
    	// toma03 is checked first and toma4 only if toma03 or its toma value is absent; the enum
    	// text is parsed as an integer, and null is returned when neither is present.
    	return tCTe.getInfCte().getIde().getToma03() != null && tCTe.getInfCte().getIde().getToma03().getToma() != null ?
    			Integer.parseInt(tCTe.getInfCte().getIde().getToma03().getToma().toString()) :
    			(tCTe.getInfCte().getIde().getToma4() != null && tCTe.getInfCte().getIde().getToma4().getToma() != null ?
    					 Integer.parseInt(tCTe.getInfCte().getIde().getToma4().getToma().toString()) : null);
    }

    @Override
    public String getRazaoSocialTomador() {
    	// The code from getTomador picks the party: 0 sender, 1 shipper, 2 receiver, 3
    	// destination, 4 the party described in toma4 itself; any other number gives null.
    	switch (getTomador()) {
		case 0:
			return getRazaoSocialRem();
		case 1:
			return getRazaoSocialExped();
		case 2:
			return getRazaoSocialReceb();
		case 3:
			return getRazaoSocialDest();
		case 4:
			return tCTe.getInfCte().getIde().getToma4().getXNome();
		default:
			return null;
		}
    }

    @Override
    public UCpfCnpj getCpfTomador() {
    	// Same mapping as getRazaoSocialTomador; for code 4 the CPF is read straight from toma4,
    	// and an absent CPF there gives null.
    	switch (getTomador()) {
		case 0:
			return getCpfRem();
		case 1:
			return getCpfExped();
		case 2:
			return getCpfReceb();
		case 3:
			return getCpfDest();
		case 4:
			return tCTe != null && tCTe.getInfCte() != null
					&& tCTe.getInfCte().getIde().getToma4() != null && tCTe.getInfCte().getIde().getToma4().getCPF() != null ?
					new UCpfCnpj(tCTe.getInfCte().getIde().getToma4().getCPF()) : null;
		default:
			return null;
		}
    }

	@Override
	public UCpfCnpj getCnpjTomador() {
		// Same mapping again, for the CNPJ; the branch chosen for code 4 reads the toma4 CNPJ.
		switch (getTomador()) {
		case 0:
			return getCnpjRem();
		case 1:
			return getCnpjExped();
		case 2:
			return getCnpjReceb();
		case 3:
			return getCnpjDest();
		case 4:
			return tCTe != null && tCTe.getInfCte() != null
					&& tCTe.getInfCte().getIde().getToma4() != null && tCTe.getInfCte().getIde().getToma4().getCNPJ() != null ?
					new UCpfCnpj(tCTe.getInfCte().getIde().getToma4().getCNPJ()) : null;
		default:
			return null;
		}
	}

	@Override
	public UCpfCnpj getCpfRem() {
		// Like the destination getters: null for a missing sender or a blank CPF.
		if (tCTe != null && tCTe.getInfCte() != null
                && tCTe.getInfCte().getRem() != null
                && StringUtils.isNotBlank(tCTe.getInfCte().getRem().getCPF())) {
            return new UCpfCnpj(tCTe.getInfCte().getRem().getCPF());
        } else {
            return null;
        }
	}

	@Override
	public UCpfCnpj getCnpjRem() {
	    if (tCTe != null && tCTe.getInfCte() != null
                && tCTe.getInfCte().getRem() != null
                && StringUtils.isNotBlank(tCTe.getInfCte().getRem().getCNPJ())) {
            return new UCpfCnpj(tCTe.getInfCte().getRem().getCNPJ());
        } else {
            return null;
        }
	}

	@Override
	public UCpfCnpj getCpfExped() {
		if (tCTe != null && tCTe.getInfCte() != null
                && tCTe.getInfCte().getExped() != null
                && StringUtils.isNotBlank(tCTe.getInfCte().getExped().getCPF())) {
            return new UCpfCnpj(tCTe.getInfCte().getExped().getCPF());
        } else {
            return null;
        }
	}

	@Override
	public UCpfCnpj getCnpjExped() {
	    if (tCTe != null && tCTe.getInfCte() != null
                && tCTe.getInfCte().getExped() != null
                && StringUtils.isNotBlank(tCTe.getInfCte().getExped().getCNPJ())) {
            return new UCpfCnpj(tCTe.getInfCte().getExped().getCNPJ());
        } else {
            return null;
        }
	}

	@Override
	public UCpfCnpj getCpfReceb() {
		if (tCTe != null && tCTe.getInfCte() != null
                && tCTe.getInfCte().getReceb() != null
                && StringUtils.isNotBlank(tCTe.getInfCte().getReceb().getCPF())) {
            return new UCpfCnpj(tCTe.getInfCte().getReceb().getCPF());
        } else {
            return null;
        }
	}

	@Override
	public UCpfCnpj getCnpjReceb() {
	    if (tCTe != null && tCTe.getInfCte() != null
                && tCTe.getInfCte().getReceb() != null
                && StringUtils.isNotBlank(tCTe.getInfCte().getReceb().getCNPJ())) {
            return new UCpfCnpj(tCTe.getInfCte().getReceb().getCNPJ());
        } else {
            return null;
        }
	}

	@Override
	public String getRazaoSocialRem() {
		if (tCTe != null && tCTe.getInfCte() != null
                && tCTe.getInfCte().getRem() != null) {
            return tCTe.getInfCte().getRem().getXNome();
        } else {
            return null;
        }
	}

	@Override
	public String getRazaoSocialExped() {
		if (tCTe != null && tCTe.getInfCte() != null
                && tCTe.getInfCte().getExped() != null) {
            return tCTe.getInfCte().getExped().getXNome();
        } else {
            return null;
        }
	}

	@Override
	public String getRazaoSocialReceb() {
		if (tCTe != null && tCTe.getInfCte() != null
                && tCTe.getInfCte().getReceb() != null) {
            return tCTe.getInfCte().getReceb().getXNome();
        } else {
            return null;
        }
	}

    @Override
    public String getRazaoSocialEmit() {
        if (tCTe != null && tCTe.getInfCte() != null
                && tCTe.getInfCte().getEmit() != null) {
            return tCTe.getInfCte().getEmit().getXNome();
        } else {
            return null;
        }
    }

    @Override
    public void setRazaoSocialDest(String razaoSocialDest) {
        if (razaoSocialDest != null) {
            // A null name is ignored and any other name is trimmed; unlike the getter, this
            // assumes the destination element exists.
            tCTe.getInfCte().getDest().setXNome(razaoSocialDest.trim());
        }
    }

    @Override
    public void setRazaoSocialEmit(String razaoSocialEmit) {
        // Unlike setRazaoSocialDest, a null issuer name is rejected instead of ignored.
        if (razaoSocialEmit == null) {
            throw new IllegalArgumentException(razaoSocialEmit);
        }
        tCTe.getInfCte().getEmit().setXNome(razaoSocialEmit.trim());
    }

    @Override
    public String getMunicipioEmitente() {
        // The issuer's municipality is the issuing municipality from ide, shared with
        // getMunicipio.
        return getMunicipio();
    }

    @Override
    public String getMunicipio() {
        return tCTe.getInfCte().getIde().getXMunEmi();
    }

    @Override
    public String getCFOP() {
        return tCTe.getInfCte().getIde().getCFOP();
    }

    @Override
    public String getMunicipioFim() {
        return tCTe.getInfCte().getIde().getXMunFim();
    }

    @Override
    public String getMunicipioInicio() {
        return tCTe.getInfCte().getIde().getXMunIni();
    }

    @Override
    public void setMunicipio(String municipio) {
        if (municipio == null) {
            throw new IllegalArgumentException(municipio);
        }
        // Writes the issuer's address municipality, not the ide xMunEmi that getMunicipio reads,
        // so a value set here is not returned by getMunicipio.
        tCTe.getInfCte().getEmit().getEnderEmit().setXMun(municipio.trim());
    }

    @Override
    public String getDigestValue() {
    	SignatureType sig = tCTe.getSignature();
        // An unsigned document has no digest, so null is returned.
        if (sig == null) {
            return null;
        }
        // The digest comes from the signature's SignedInfo reference and is converted to text by
        // XmlBeanUtil.
        return XmlBeanUtil.getDigestValue(sig.getSignedInfo()
                .getReference().getDigestValue());
    }

    @Override
    public void setDigestValue(String digestValue) {
        // The digest is derived only from the signature, so any attempt to set it throws.
        throw new IllegalArgumentException("Propriedade nao deve ser setada por aqui");
    }

    @Override
    public String getXmlContingenciaString() {
        // Serializes the document as if emitted in contingency mode, leaving the stored tpEmis
        // unchanged.
        return getXml(TpEmis.X_2);
    }

    @Override
    public String getXmlNormalString() {
        // Serializes the document with the normal emission code, leaving the stored tpEmis
        // unchanged.
        return getXml(TpEmis.X_1);
    }

    private String getXml(TpEmis.Enum novoTpEmis) {
        // procura o tag tpEmis e seta o novo valor no tag, gera o xml do jeito que esta
        // e depois volta o valor atual do tpEmis
        Ide ide = tCTe.getInfCte().getIde();
        // The current value is kept so it can be restored once the text has been produced.
        TpEmis.Enum tpEmis = ide.getTpEmis();
        ide.setTpEmis(novoTpEmis);
        // Serialization happens while the temporary code is in place, so only the returned string
        // carries it.
        String xml = XmlBeanUtil.xmlText(cteDoc);
        // Restoring keeps the wrapper's own state unchanged; without it a later getTipoEmissao
        // would report the code used for this call.
        ide.setTpEmis(tpEmis);
        return xml;
    }

    @Override
    public TIPO_EMISSAO getTipoEmissao() {
        // The numeric emission code alone does not select the type; the model from getModelo is
        // passed as well.
        return TIPO_EMISSAO.fromValue(tCTe.getInfCte().getIde().getTpEmis().intValue(), getModelo());
    }

    @Override
    public void setTipoEmissao(TIPO_EMISSAO tipoEmissao) {
    	tCTe.getInfCte().getIde().setTpEmis(TpEmis.Enum.forString(tipoEmissao.getValueString()));
    }

    @Override
    public CTeDocument getXmlObject() {
    	return cteDoc;
    }

    @Override
    public TCTe getTDFeXmlObject() {
    	return tCTe;
    }

    @Override
    public String getVersao() {
    	return tCTe.getInfCte().getVersao();
    }

    @Override
    public String getEnderecoDestUmaLinha() {
        return getEnderecoUmaLinha(tCTe.getInfCte().getDest().getEnderDest());
    }

    /**
     * Imprime um endereco em uma linha.
     * @param ender endereco.
     * @return uma string.
     */
    public static String getEnderecoUmaLinha(TEndereco ender) {
        // Builds "xLgr, nro[, xCpl], xBairro, xMun-UF[, CEP]"; the complement and postal code are
        // added only when set.
        StringBuilder sb = new StringBuilder(256);
        sb.append(ender.getXLgr()).append(", ").append(ender.getNro());
        if (ender.isSetXCpl()) {
            sb.append(", ").append(ender.getXCpl());
        }
        sb.append(", ").append(ender.getXBairro()).append(", ").append(ender.getXMun()).append("-").append(ender.getUF());
        if (ender.isSetCEP()) {
            sb.append(", ").append(ender.getCEP());
        }
        return sb.toString();
    }

    @Override
    public String getTelefoneDest() {
    	InfCte.Dest dest = tCTe.getInfCte().getDest();
        return dest.getFone();
    }

    @Override
    public boolean isValid() {
        // False when construction got null XML or a null document, since the fields are then null.
        if (tCTe != null && cteDoc != null) {
            return true;
        }
        return false;
    }

    @Override
    public String getInscricaoEstadualEmit() {
        // Returns null when any level up to the issuer is missing, and the IE text as stored
        // otherwise.
        if (tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getEmit() != null) {
            return tCTe.getInfCte().getEmit().getIE();
        }
        return null;
    }

	@Override
	public String getUfDestinatarioSigla() {
		if (tCTe != null && tCTe.getInfCte().getDest().getEnderDest().getUF() != null) {
			return tCTe.getInfCte().getDest().getEnderDest().getUF().toString();
		}
		return null;
	}

	@Override
	public String getObsCont(String xCampo) {
		if (tCTe.getInfCte().isSetCompl()) {
			InfCte.Compl compl = tCTe.getInfCte().getCompl();
			// Entries are compared by field name ignoring case, and the first match wins; with no
			// compl or no entries, null is returned.
			if (compl.getObsContArray() != null && compl.getObsContArray().length > 0) {
				for (ObsCont obs : compl.getObsContArray()) {
					if (obs.getXCampo().equalsIgnoreCase(xCampo)) {
						return obs.getXTexto();
					}
				}
			}
		}
		return null;
	}

	@Override
	public List<Map<String, String>> getObsContList() {
        // Each observation becomes its own single-entry map from field name to text, in document
        // order, so repeated names are all kept; with none the list is empty.
        List<Map<String, String>> lista = new ArrayList<Map<String, String>>();
		if (tCTe.getInfCte().isSetCompl()) {
			InfCte.Compl adic = tCTe.getInfCte().getCompl();
			if (adic.getObsContArray() != null && adic.getObsContArray().length > 0) {

				for (ObsCont obs : adic.getObsContArray()) {
					Map<String, String> map = new HashMap<String, String>();
					map.put(obs.getXCampo(), obs.getXTexto());
					lista.add(map);
				}
				return lista;
			}
		}
		return lista;
	}

	@Override
	public Double getValorTotal() {
		if (tCTe != null) {
            // vTPrest is stored as decimal text and parsed into a Double.
            return Double.parseDouble(tCTe.getInfCte().getVPrest().getVTPrest());
		}
		return null;
	}

	@Override
	public List<UCpfCnpj> getCnpjDestinatariosEmail() {
		ArrayList<UCpfCnpj> cnpjs = new ArrayList<UCpfCnpj>();

		// For the destination the CNPJ is preferred and the CPF is used only when no CNPJ is set.
		UCpfCnpj dest = getCnpjDest();
		if(dest != null) {
			cnpjs.add(dest);
		} else {
			dest = getCpfDest();
			if(dest != null) {
				cnpjs.add(dest);
			}
		}

		TCTe.InfCte inf = tCTe.getInfCte();
		// Sender and receiver follow the same rule, CNPJ before CPF, each skipped when absent or
		// blank; the shipper is not included and repeated numbers are not removed, so the list
		// holds zero to three entries.
		if (inf.isSetRem()) {
			InfCte.Rem rem = inf.getRem();
			if (rem.isSetCNPJ() && StringUtils.isNotBlank(rem.getCNPJ())) {
				cnpjs.add(new UCpfCnpj(rem.getCNPJ()));
			} else if (rem.isSetCPF() && StringUtils.isNotBlank(rem.getCPF())) {
				cnpjs.add(new UCpfCnpj(rem.getCPF()));
			}
		}
		if (inf.isSetReceb()) {
			InfCte.Receb receb = inf.getReceb();
			if (receb.isSetCNPJ() && StringUtils.isNotBlank(receb.getCNPJ())) {
				cnpjs.add(new UCpfCnpj(receb.getCNPJ()));
			} else if (receb.isSetCPF() && StringUtils.isNotBlank(receb.getCPF())) {
				cnpjs.add(new UCpfCnpj(receb.getCPF()));
			}
		}
		return cnpjs;
	}

	@Override
	public void setVersaoAplicativoProcessador(String versao) {
		 tCTe.getInfCte().getIde().setVerProc(versao);
	}

	@Override
    public Integer getCodigoMunicipioFG() {
		// The issuing municipality code, read from cMunEmi and parsed as an integer.
		return Integer.parseInt(tCTe.getInfCte().getIde().getCMunEmi().toString());
	}

	@Override
	public Integer getFinalidade() {
		return Integer.parseInt(tCTe.getInfCte().getIde().getTpCTe().toString());
	}

	@Override
	public Integer getFormaPagamento() {
		return Integer.parseInt(tCTe.getInfCte().getIde().getForPag().toString());
	}

	@Override
	public String getNaturezaOperacao() {
		return tCTe.getInfCte().getIde().getNatOp();
	}

	@Override
	public Integer getTipoOperacao() {
		return Integer.parseInt(tCTe.getInfCte().getIde().getTpServ().toString());
	}

	@Override
	public UF getUfDestinatario() {
		return UF.fromSigla(tCTe.getInfCte().getIde().getUFFim().toString());
	}

	@Override
	public String montarXmlLote(Long idLote) {
		EnviCTeDocument enviDoc = EnviCTeDocument.Factory.newInstance();
        TEnviCTe envi = enviDoc.addNewEnviCTe();
        // The batch gets the document's own version and the caller's lot number, and carries this
        // single CT-e.
        envi.setVersao(getVersao());
        envi.setIdLote(idLote.toString());
        envi.setCTeArray(new TCTe[]{cteDoc.getCTe()});
		return XmlBeanUtil.xmlText(enviDoc);
	}

	public RetConsReciCTeDocument montarRetConsReciCte(){
		// Requires eme and its current lot; batch-level data comes from the lot and per-document
		// data from the lot entry.
		ELoteMensagemEletronicaPojo lme = eme.getLoteMeVigente();
		ELotePojo elote = lme.getLote();

		RetConsReciCTeDocument retDoc = RetConsReciCTeDocument.Factory.newInstance();
		TRetConsReciCTe ret = retDoc.addNewRetConsReciCTe();

		if(elote.getRetornoProcLote() != null) {
			// The batch-level status is copied only when the lot has a processing result.
			ret.setCStat(elote.getRetornoProcLote().getCodigoString());
			ret.setXMotivo(elote.getRetornoProcLote().getDescricao());
		}
		// The receiving state comes from the persisted message, not from the XML held here.
		ret.setCUF(TCodUfIBGE.Enum.forString(eme.getUfReceptora().getCodIbgeString()));
		if(elote.getNumrRecibo() != null) {
			ret.setNRec(elote.getNumrRecibo().toString());
		}
		ret.setTpAmb(XmlBeanUtilCte.getAmbiente(elote.getAmbiente()));
		ret.setVerAplic(elote.getVersaoAplicativoSefaz());
		ret.setVersao(elote.getVersao());

		// Exactly one protocol is added, which montarProc relies on when it reads index 0.
		TProtCTe prot = ret.addNewProtCTe();
		prot.setVersao(elote.getVersao());
		TProtCTe.InfProt inf = prot.addNewInfProt();
		inf.setChCTe(eme.getChaveAcessoString());

		// The per-document status comes from the entry, not from the batch.
		if(lme.getRetornoProcessamentoSefaz() != null) {
			inf.setCStat(lme.getRetornoProcessamentoSefaz().getCodigoString());
			inf.setXMotivo(lme.getRetornoProcessamentoSefaz().getDescricao());
		}

		if(elote.getDataHoraProcessamento() != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(elote.getDataHoraProcessamento());
			inf.setDhRecbto(cal);
		}

		// The digest text is turned back into bytes for digVal.
		inf.setDigVal(XmlBeanUtil.getBytesDigestValue(eme.getDigestValue()));
		if(lme.getNProtAutorizacao() != null) {
			// Id and nProt are set only once an authorization protocol number exists; the Id is
			// that number with the "ID" prefix.
			inf.setId("ID" + lme.getNProtAutorizacao().toString());
			inf.setNProt(lme.getNProtAutorizacao().toString());
		}
		inf.setTpAmb(TAmb.Enum.forString(elote.getAmbiente().getValueString()));
		inf.setVerAplic(elote.getVersaoAplicativoSefaz());
		return retDoc;
	}

	/**
	 * Monta o cteProc com o CT-e e o protocolo informado.
	 */
	public CteProcDocument montarProcCte(TProtCTe prot) {
	    CteProcDocument procDoc = CteProcDocument.Factory.newInstance();
        CteProcDocument.CteProc proc = procDoc.addNewCteProc();
        // The processed document takes the version of the CT-e it wraps and pairs the element with
        // the given protocol.
        proc.setVersao(tCTe.getInfCte().getVersao());
        proc.setCTe(tCTe);
        proc.setProtCTe(prot);
        return procDoc;
	}

	@Override
    public XmlObject montarProc() {
	    // The receipt response exists only to produce the protocol; its only protCTe is placed
	    // next to the CT-e.
	    RetConsReciCTeDocument ret = montarRetConsReciCte();
        return montarProcCte(ret.getRetConsReciCTe().getProtCTeArray(0));
    }

	@Override
	public String montarProcString() {
		return XmlBeanUtil.procToString(montarProc());
	}

	@Override
	public ELotePojo montarLoteFromProc(String xml) throws ValidacaoException {
        CteProcDocument proc;
        try {
            XmlOptions xmlOpts = new XmlOptions();
            xmlOpts.setDocumentType(CteProcDocument.type);
            // Parse errors are wrapped in an unchecked exception instead of a ValidacaoException.
            proc = CteProcDocument.Factory.parse(xml, xmlOpts);
            xmlOpts = null;
        } catch (XmlException e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        TCTe cteDoProc = proc.getCteProc().getCTe();

        // lote
        ELoteCTe elote = new ELoteCTe();
        // A new lot is built and its first entry is filled; the lot number is fixed at 1.
        elote.montar();

        List<ECTeLoteCTe> lmes = elote.getListLoteMensagemEletronica();
        elote.setIdLoteERP(1L);
        ECTeLoteCTe lme = lmes.get(0);

        // cte
        EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
        eme.setXmlObject(cteDoProc);
        // The parsed CT-e is attached to the new message before the status check, so the error
        // message below can show its key.
        eme.ligarAoXml(true);

        // prot de autorizacao - dados do retorno da sefaz
        TProtCTe.InfProt infProt = proc.getCteProc().getProtCTe().getInfProt();
        // The status code is parsed from the protocol; a document that is not authorized makes the
        // method throw and the lot is not returned.
        lme.setCodigoRetornoProcessamentoSefaz(Integer.parseInt(infProt.getCStat()));
        elote.setVersaoAplicativoSefaz(infProt.getVerAplic());

        Mensagem cstat = lme.getRetornoProcessamentoSefaz();
        if (!cstat.isAutorizacaoHomologada()) {
            // throws
            String msg = String.format("O documento '%s' está com status diferente de autorizado: %s",
                    eme.getChaveAcessoString(), cstat.getDescricao());
            throw new ValidacaoException(msg);
        }

        if (infProt.isSetNProt()) {
            // A missing protocol number is only logged; the lot is still returned without it.
            lme.setNProtAutorizacao(Long.parseLong(infProt.getNProt()));
        } else {
            log.warn("O numero do protocolo da ME nao veio no proc: " + eme.getChaveAcessoString());
        }

        // The receipt time from the protocol fills all five lot timestamps.
        Date time = infProt.getDhRecbto().getTime();
        elote.setDataHoraProcessamento(time);
        elote.setDataHoraProcessamentoLocal(time);
        elote.setDataHoraEnvio(time);
        elote.setDataHoraRecibo(time);
        elote.setDataHoraReciboLocal(time);
        eme.setXmlConteudoCustomizado("");
        // Marks the message as holding the tax authority's XML, with empty custom content.
        eme.setTipoConteudoCustomizado("tpcustom-cte-xmlsefaz");
        return elote;
	}

	@Override
	public ELotePojo montarLoteFromProcCanc(String xml) throws ValidacaoException {
        ProcCancCTeDocument proc;
        try {
            XmlOptions opts = new XmlOptions().setDocumentType(ProcCancCTeDocument.type);
            // Same parse pattern as montarLoteFromProc, against the cancellation document type.
            proc = ProcCancCTeDocument.Factory.parse(xml, opts);
        } catch (XmlException e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        TRetCancCTe.InfCanc infCanc = proc.getProcCancCTe().getRetCancCTe().getInfCanc();

        // lote
        ELoteNFe elote = new ELoteNFe(getModelo());
        elote.montar();

        List<ENFeLoteNFePojo> lmes = elote.getListLoteMensagemEletronica();
        elote.setIdLoteERP(1L);
        ENFeLoteNFePojo lme = lmes.get(0);

        // nfe
        EMensagemEletronicaPojo eme = lme.getMensagemEletronica();

        // A status that is not a homologated cancellation makes the method throw after it has been
        // read.
        lme.setCodigoRetornoCancelamento(Integer.parseInt(infCanc.getCStat()));
        elote.setVersaoAplicativoSefaz(infCanc.getVerAplic());

        Mensagem cstat = lme.getRetornoCancelamento();
        if (!cstat.isCancelamentoHomologado()) {
            String msg = String.format("O documento '%s' está com status diferente de cancelamento homologado: %s",
                    eme.getChaveAcessoString(), cstat.getDescricao());
            throw new ValidacaoException(msg);
        }
        if (infCanc.isSetNProt()) {
            // As with authorization, a missing cancellation protocol is only logged.
            lme.setNProtCancelamento(Long.parseLong(infCanc.getNProt()));
        } else {
            log.warn("O numero do protocolo da ME nao veio no proc: " + eme.getChaveAcessoString());
        }
        // The receipt time fills both the cancellation send date and the cancellation date, and
        // the raw XML is stored on the entry.
        Date time = infCanc.getDhRecbto().getTime();
        lme.setDataEnvioCancelamento(time);
        lme.setDataCancelamento(time);
        lme.setXmlCancelamentoString(xml);
        eme.setXmlConteudoCustomizado("");
        eme.setTipoConteudoCustomizado("tpcustom-nfe-sefaz");
        return elote;
	}

	/**
	 * These members below return null or do nothing and never read the document.
	 */
	@Override
	public String getTomadorIE() {
		return null;
	}

	@Override
	public UF getTomadorUF() {
		return null;
	}

	@Override
	public UF getUfFimServico() {
		return null;
	}

	@Override
	public Integer getModal() {
		return null;
	}

	@Override
	public String getVicms() {
		return null;
	}

	@Override
	public String getVCarga() {
		return null;
	}

	@Override
	public String getVTPrest() {
		return null;
	}

	@Override
	public Date getDataHoraEntradaContingencia() {
		return null;
	}

	@Override
	public void setDataHoraEntradaContingencia(Date data) {
	}

	@Override
	public String getJustificativa() {
		return null;
	}

	@Override
	public void setJustificativa(String justificativa) {
	}

	@Override
	public String getEmailDest() {
		return null;
	}

	@Override
	public String getDataEmissaoString() {
		// Returns dhEmi exactly as stored, with no parsing.
		return tCTe.getInfCte().getIde().getDhEmi();
	}

	@Override
	public String getTimeDataEmissaoString() {
		// The stored text and the issuing state are passed to Timezone.getTimezone, which gives
		// the result.
		return Timezone.getTimezone(getDataEmissaoString(), getUfEmitenteServico());
	}
}
