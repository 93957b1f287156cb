package br.com.zenmeren.me.recepcao.txt;

import static br.com.zenmeren.me.recepcao.ConversorUtil.getInstance;
import static java.lang.Integer.valueOf;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isWhitespace;

import br.com.zenmeren.conversor.txt.ConversorTxtXml;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.nfe.TLocal;
import br.com.zenmeren.nfe.TNFe.InfNFe;
import br.com.zenmeren.nfe.TNFe.InfNFe.AutXML;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DI;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DI.Adi;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DetExport;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DetExport.ExportInd;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Med;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.VeicProd;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.nfe.TUfEmi;
import br.com.zenmeren.xml.ApacheXmlbeansUtil;

import org.apache.log4j.Logger;

public class ConversorLoteTxtSPV3_10 extends ConversorTxtXml {

	private static final Logger LOGGER = Logger.getLogger(ConversorLoteTxtSPV3_10.class);
	
	protected final InfNFe inf = envi.addNewNFe().addNewInfNFe();
	
	
	int sizeDet = -1;

    void grupoF02(String[] campos) throws FalhaArquivoException {
        String estrutura = "F02|CNPJ";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
        	// A field that is empty or only spaces sets an empty CNPJ instead of the raw spaces.
        	// getRetirada() returns null when no F line came first, and that null is reported as a
        	// missing group F.
        	if (isWhitespace(campos[1])) {
        		inf.getRetirada().setCNPJ("");
			} else {
				inf.getRetirada().setCNPJ(campos[1]);
			}
        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo 'F02':" +
                    " obrigatoria informacao do grupo 'F'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'F02':" +
                    " obrigatoria informacao do grupo 'F'");
        }
    }

    void grupoF02a(String[] campos) throws FalhaArquivoException {
        String estrutura = "F02a|CPF";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
        	// Fails with NullPointerException, reported as missing group F, when no Retirada was
        	// created before this line.
        	inf.getRetirada().setCPF(campos[1]);
        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo 'F02a':" +
                    " obrigatoria informacao do grupo 'F'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'F02a':" +
                    " obrigatoria informacao do grupo 'F'");
        }
    }

    void grupoG(String[] campos) throws FalhaArquivoException {
        TLocal entrega = inf.addNewEntrega();
        String estrutura;
        int i = 1;
        // The field after "G" is read as a CNPJ only when it is exactly 14 digits or blank.
        // Anything else is taken as xLgr, and the layout moves left by one position. That case
        // adds an optional trailing field so the field count still checks.
        if (campos[i].matches("[0-9]{14}") || isBlank(campos[i])) {
			estrutura = "G|CNPJ?|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF";
		} else {
			estrutura = "G|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF|none?";
		}
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        // o campo CNPJ existe na linha quando vem preenchido com 14 digitos ou em branco
        if (campos[i].matches("[0-9]{14}") || isBlank(campos[i])) {
			if (isNotBlank(campos[i])) {
				entrega.setCNPJ(campos[i]);
			}
			i++;
		}
        entrega.setXLgr(campos[i++].trim());
        entrega.setNro(campos[i++]);
        // i moves past xCpl even when it is blank, so xBairro is read from the next position.
        if (isNotBlank(campos[i])) {
			entrega.setXCpl(campos[i].trim());
		}
        i++;
        entrega.setXBairro(campos[i++].trim());
        entrega.setCMun(campos[i++]);
        entrega.setXMun(campos[i++]);

        	TUf.Enum enumUf = TUf.Enum.forString(campos[i].trim());
        	ApacheXmlbeansUtil.validarCampoEnumerado(enumUf,
                    TUf.class, campos[i], "G", "UF");
        	entrega.setUF(enumUf);

    }

    void grupoG02(String[] campos) throws FalhaArquivoException {
        String estrutura = "G02|CNPJ";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
        	// Same blank handling as F02. It needs a G line before it so that getEntrega() is not
        	// null.
        	if (isWhitespace(campos[1]))
        		inf.getEntrega().setCNPJ("");
			else
				inf.getEntrega().setCNPJ(campos[1]);
        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo 'G02':" +
                    " obrigatoria informacao do grupo 'G'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'G02':" +
                    " obrigatoria informacao do grupo 'G'");
        }
    }

    void grupoG02a(String[] campos) throws FalhaArquivoException {
        String estrutura = "G02a|CPF";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
        	// Needs a G line before it. Without it, getEntrega() is null.
        	inf.getEntrega().setCPF(campos[1]);
        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo 'G02a':" +
                    " obrigatoria informacao do grupo 'G'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'G02a':" +
                    " obrigatoria informacao do grupo 'G'");
        }
    }

    void grupoGA(String[] campos) throws FalhaArquivoException {
        // Only validates the line layout. The GA02 and GA03 lines that follow each add their own
        // AutXML.
        String estrutura = "GA|";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

    }

	void grupoGA02(String[] campos) throws FalhaArquivoException {
        String estrutura = "GA02|CNPJ";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        AutXML autXML = inf.addNewAutXML();
        // Each GA02 line adds a new AutXML entry. Duplicate lines give duplicate entries.
        autXML.setCNPJ(campos[1]);
    }

    void grupoGA03(String[] campos) throws FalhaArquivoException {
        // The layout is checked under the "GA02" tag even though this handles the CPF line.
        String estrutura = "GA02|CPF";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        AutXML autXML = inf.addNewAutXML();
        autXML.setCPF(campos[1]);
    }

    void grupoH(String campos[]) throws FalhaArquivoException {
        String estrutura = "H|nItem|infAdProd?";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        Det det = inf.addNewDet();
        int i = 1;

        // controla o size do array Det para evitar substiutir um novo valor
        sizeDet++;

        // Going through Integer removes leading zeros and surrounding spaces, so " 007" is stored
        // as "7". Text that is not a number throws NumberFormatException, which this method does
        // not catch.
        det.setNItem(valueOf(campos[i++].trim()).toString());
        if (isNotBlank(campos[i])) {
			det.setInfAdProd(campos[i].trim());
		}
    }

    protected void grupoI(String[] campos) throws FalhaArquivoException {
        String estrutura = "I|cProd|cEAN?|xProd|NCM|EXTIPI?|CFOP|uCom|qCom|vUnCom|" +
        		"vProd|cEANTrib?|uTrib|qTrib|vUnTrib?|vFrete?|vSeg?|vDesc?|vOutro?|" +
        		"indTot|xPed?|nItemPed?|nFCI?";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
        	this.inf.getDetArray(sizeDet);
        } catch (IndexOutOfBoundsException e) {
        	LOGGER.debug("Adicionando novo Det");
        	Det det = inf.addNewDet();
        	det.setNItem(valueOf(sizeDet).toString());
        }

        try {
            // Every RuntimeException below, including a wrong enum or a parse failure, becomes the
            // same FalhaArquivoException.
            Prod produto = this.inf.getDetArray(sizeDet).addNewProd();
            int i = 1;

            produto.setCProd(campos[i++]);
            // isWhitespace is true for an empty field too. The empty cEAN element is still written
            // instead of being left out.
            if (isWhitespace(campos[i])) {
				produto.setCEAN("");
			} else {
				produto.setCEAN(campos[i]);
			}
            i++;
            produto.setXProd(campos[i++]);
            produto.setNCM(campos[i++]);
            if (isNotBlank(campos[i])) {
				produto.setEXTIPI(campos[i]);
			}
            i++;
            // i moves past EXTIPI in the step above even when it is blank, so CFOP is always the
            // sixth field.
            produto.setCFOP(campos[i].trim());
            i++;
            produto.setUCom(campos[i++]);
            produto.setQCom(campos[i++]);
            produto.setVUnCom(campos[i++]);
            produto.setVProd(campos[i++]);
            // cEANTrib follows the same rule as cEAN: a blank value is written as empty, not left
            // out.
            if (isWhitespace(campos[i])) {
				produto.setCEANTrib("");
			} else {
				produto.setCEANTrib(campos[i]);
			}
            i++;
            produto.setUTrib(campos[i++]);
            produto.setQTrib(campos[i++]);
            if (isNotBlank(campos[i])) {
				produto.setVUnTrib(campos[i]);
			}
            i++;
            if (isNotBlank(campos[i])) {
				produto.setVFrete(campos[i]);
			}
            i++;
            if (isNotBlank(campos[i])) {
				produto.setVSeg(campos[i]);
			}
            i++;
            if (isNotBlank(campos[i])) {
				produto.setVDesc(campos[i]);
			}
            i++;
            if (isNotBlank(campos[i])) {
				produto.setVOutro(campos[i]);
			}
            i++;

            // forString returns null for an unknown value. validarCampoEnumerado is given the raw
            // text so it can report the group and field.
            Prod.IndTot.Enum enumIndTot = Prod.IndTot.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumIndTot,
            		Prod.IndTot.class, campos[i], "I", "indTot");
            produto.setIndTot(enumIndTot);
            i++;
            if (isNotBlank(campos[i])) {
				produto.setXPed(campos[i]);
			}
            i++;
            if (isNotBlank(campos[i])) {
				produto.setNItemPed(campos[i]);
			}
            i++;
            if (isNotBlank(campos[i])) {
				produto.setNFCI(campos[i]);
			}

        } catch (RuntimeException e) {
        	LOGGER.error("Erro na conversao do grupo 'I':" +
                    " obrigatoria informacao do grupo 'I'", e);
            throw new FalhaArquivoException("obrigatoria informacao do grupo 'I'");
        }
    }

    // NVE do grupo I05a
    void grupoI05a(String grupo, String[] campos)  throws FalhaArquivoException {

        String estrutura = grupo + "|NVE?";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
            Prod produto = this.inf.getDetArray(sizeDet).getProd();
            if (isNotBlank(campos[1])) {
				// Each non-blank NVE line adds one more NVE entry to the current product.
				produto.addNewNVE().setStringValue(campos[1]);
			}

        } catch (RuntimeException e) {
        	LOGGER.error("Erro na conversao do grupo '" + grupo +
                    "': informacao opcional do grupo 'I'", e);
            throw new FalhaArquivoException("informacao opcional "+
                    " do grupo 'I'");
        }
    }

    // CEST do grupo I05c
    protected void grupoI05c(String grupo, String[] campos)  throws FalhaArquivoException {

        String estrutura = grupo + "|CEST?";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        int i = 1;
        try {
            Prod produto = this.inf.getDetArray(sizeDet).getProd();
            if (isNotBlank(campos[i])) {
				produto.setCEST(campos[i]);
			}

        } catch (RuntimeException e) {
        	LOGGER.error("Erro na conversao do grupo '" + grupo +
                    "': informacao opcional do grupo 'I'", e);
            throw new FalhaArquivoException("informacao opcional "+
                    " do grupo 'I'");
        }
    }

    //Grupo I18
	void grupoI18(String[] campos) throws FalhaArquivoException {
        String estrutura = "I18|nDI|dDI|xLocDesemb|UFDesemb|dDesemb|tpViaTransp|" +
        		"vAFRMM?|tpIntermedio|CNPJ?|UFTerceiro?|cExportador|CPF?";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
            DI di = this.inf.getDetArray(sizeDet).getProd().addNewDI();
            int i = 1;

            di.setNDI(campos[i++]);
            di.setDDI(campos[i++]);
            di.setXLocDesemb(campos[i++].trim());
            // UFDesemb is trimmed before lookup. UFTerceiro below is looked up without trimming.
            TUfEmi.Enum enumUfEmi = TUfEmi.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumUfEmi,
                    TUfEmi.class, campos[i], "I18", "UFDesemb");
            di.setUFDesemb(enumUfEmi);
            i++;
            di.setDDesemb(campos[i++].trim());

            // tpViaTransp and tpIntermedio are looked up without trimming, so extra spaces around
            // them make the value not match the enum.
            DI.TpViaTransp.Enum enumTpViaTransp = DI.TpViaTransp.Enum.forString(campos[i]);
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTpViaTransp,
            		DI.TpViaTransp.class, campos[i], "I18", "tpViaTransp");
            di.setTpViaTransp(enumTpViaTransp);

            i++;
            if (isNotBlank(campos[i])) {
				di.setVAFRMM(campos[i]);
			}
            i++;

            DI.TpIntermedio.Enum enumTpIntermedio = DI.TpIntermedio.Enum.forString(campos[i]);
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTpIntermedio,
            		DI.TpIntermedio.class, campos[i], "I18", "tpIntermedio");
            di.setTpIntermedio(enumTpIntermedio);

            i++;
            if (isNotBlank(campos[i])) {
            	di.setCNPJ(campos[i]);
			}
            i++;
            if (isNotBlank(campos[i])) {
                TUfEmi.Enum enumUfDi = TUfEmi.Enum.forString(campos[i]);
                ApacheXmlbeansUtil.validarCampoEnumerado(enumUfDi, TUfEmi.class, campos[i], "I18", "UFTerceiro");
                di.setUFTerceiro(enumUfDi);
            }
            i++;
            // cExportador is read at a fixed position, after the optional CNPJ and UFTerceiro
            // positions.
            di.setCExportador(campos[i++]);
            if (isNotBlank(campos[i])) {
            	di.setCPF(campos[i]);
			}

        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo '':" +
                    " obrigatoria informacao do grupo ''", e);
            throw new FalhaArquivoException("obrigatoria informacao do grupo 'I'");
        }
    }
	
	Integer sizeDI = 0;
	
	//Adicao I25.
	void grupoI25(String[] campos) throws FalhaArquivoException {
        String estrutura = "I25|nAdicao|nSeqAdic|cFabricante|vDescDI?|nDraw?";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
            // Adds to the DI at sizeDI-1. sizeDI starts at 0 and is never increased in this class,
            // so the index is -1 unless other code updates it. An I25 line needs an I18 line
            // before it for the same item.
            Adi adicao = this.inf.getDetArray(sizeDet).getProd().getDIArray(sizeDI-1).addNewAdi();
            int i = 1;
            adicao.setNAdicao(campos[i++]);
            adicao.setNSeqAdic(campos[i++]);
            adicao.setCFabricante(campos[i++]);
            if (isNotBlank(campos[i])) {
				adicao.setVDescDI(campos[i].trim());
			}
            i++;
            if (isNotBlank(campos[i])) {
				adicao.setNDraw(campos[i]);
			}

        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo 'I25':" +
                    " obrigatoria informacao do grupo 'I18'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'I25':" +
                    " obrigatoria informacao do grupo 'I18'");
        }
    }

	private int detExportIndex = 0;
	// detExport I50
    void grupoI50(String[] campos) throws FalhaArquivoException {

        String estrutura = "I50|nDraw?";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
            // Each I50 line adds a DetExport. Later I52 lines read them in order, using
            // detExportIndex.
            DetExport detExport = this.inf.getDetArray(sizeDet).getProd().addNewDetExport();
            if (isNotBlank(campos[1])) {
				detExport.setNDraw(campos[1]);
			}

        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo 'I50':" +
                    " obrigatoria informacao do grupo 'I'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'I50':" +
                    " obrigatoria informacao do grupo 'I'");
        }
    }

    // Registro I52
    void grupoI52(String campos[]) throws FalhaArquivoException {

        String estrutura = "I52|nRE|chNFe|qExport";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
        	DetExport detExport = this.inf.getDetArray(sizeDet).getProd().
        			getDetExportArray(detExportIndex);
            ExportInd exportInd = detExport.addNewExportInd();
            int i = 1;
            exportInd.setNRE(campos[i++]);
            exportInd.setChNFe(campos[i++]);
            exportInd.setQExport(campos[i]);
            // detExportIndex moves on after each I52 and is never reset here. The next I52 goes to
            // the next DetExport of the current item, so each I52 needs its own I50 line before
            // it.
            detExportIndex++;
        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo 'I52':" +
                    " obrigatoria informacao do grupo 'I'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'I52':" +
                    " obrigatoria informacao do grupo 'I'");
        }
    }

	
    void grupoJ(String[] campos) throws FalhaArquivoException {

        String estrutura = "J|tpOp|chassi|cCor|xCor|pot|cilin|pesoL|pesoB|nSerie|" +
        		"tpComb|nMotor|CMT|dist|anoMod|anoFab|tpPint|tpVeic|espVeic|VIN|"+
        		"condVeic|cMod|cCorDENATRAN|lota|tpRest";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
            // The J fields must come in the exact order of the layout. Each i++ assumes the
            // position of the field before it.
            VeicProd veiculo  =  this.inf.getDetArray(sizeDet).getProd().addNewVeicProd();
            int i = 1;

            VeicProd.TpOp.Enum enumTpOp = VeicProd.TpOp.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTpOp,
                    VeicProd.TpOp.class, campos[i], "J", "tpOp");
            veiculo.setTpOp(enumTpOp);
            i++;

            veiculo.setChassi(campos[i++]);
            veiculo.setCCor(campos[i++]);
            veiculo.setXCor(campos[i++]);
            veiculo.setPot(campos[i++]);
            veiculo.setCilin(campos[i++]);
            veiculo.setPesoL(campos[i++]);
            veiculo.setPesoB(campos[i++]);
            veiculo.setNSerie(campos[i++]);
            veiculo.setTpComb(campos[i++]);
            veiculo.setNMotor(campos[i++]);
            veiculo.setCMT(campos[i++]);
            veiculo.setDist(campos[i++]);
            veiculo.setAnoMod(campos[i++]);
            veiculo.setAnoFab(campos[i++]);
            veiculo.setTpPint(campos[i++]);
            veiculo.setTpVeic(campos[i++]);
            veiculo.setEspVeic(campos[i++]);

            VeicProd.VIN.Enum enumVIN = VeicProd.VIN.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumVIN,
            		VeicProd.VIN.class, campos[i], "J", "VIN");
            veiculo.setVIN(enumVIN);
            i++;

            VeicProd.CondVeic.Enum enumCondVeic = VeicProd.CondVeic.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumCondVeic,
            		VeicProd.CondVeic.class, campos[i], "J", "condVeic");
            veiculo.setCondVeic(enumCondVeic);
            i++;

            veiculo.setCMod(campos[i++]);
            veiculo.setCCorDENATRAN(campos[i++]);
            veiculo.setLota(campos[i++]);

            VeicProd.TpRest.Enum enumTpRest = VeicProd.TpRest.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTpRest,
            		VeicProd.TpRest.class, campos[i], "J", "tpRest");
            veiculo.setTpRest(enumTpRest);

        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo 'J':" +
                    " obrigatoria informacao do grupo 'I'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'J':" +
                    " obrigatoria informacao do grupo 'I'");
        }
    }

    protected void grupoK(String[] campos) throws FalhaArquivoException {

        String estrutura = "K|nLote|qLote|DFab|DVal|vPMC";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
        	Med med  =  this.inf.getDetArray(sizeDet).getProd().addNewMed();
            int i = 1;

            med.setNLote(campos[i++]);
            med.setQLote(campos[i++]);
            med.setDFab(campos[i++]);
            med.setDVal(campos[i++]);
            med.setVPMC(campos[i]);
        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo 'K':" +
                    " obrigatoria informacao do grupo 'I'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'K':" +
                    " obrigatoria informacao do grupo 'I'");
        }
    }
	
}
