/*
 * Turns semicolon-separated text, whose first field is a numeric record code, into a list of
 * EBoleto payment slips, and adds recipient data read from one of three NF-e document types.
 * Values shared by all slips go into the template ebol. Per-slip values go into list entries,
 * chosen either in order (one per barcode record) or by a ".n" suffix on the key in field 1. The
 * helpers share the current line through campos. Call popularBoleto, or completarInfoBoleto,
 * before getBoletos, because getBoletos copies the template onto each slip at that moment.
 */
package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.me.entidade.EBoleto;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.recepcao.nd.exception.ConversaoBoletoException;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.UCpfCnpj;
import br.inf.portalfiscal.nfe.NFeDocument;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ConversorBoletoND {
    
    /**
     * Template for data common to every slip; getBoletos copies its fields onto each entry, so
     * nothing here is per-slip.
     */
    private final EBoleto ebol;
    /**
     * Per-slip entries. getBoleto(int) grows this list on demand, padding any gap with empty
     * EBoleto objects.
     */
    private final List<EBoleto> boletos = new ArrayList<EBoleto>();
    /**
     * Next slot for a barcode record: the first 20150 line fills slip 0, the second fills slip 1,
     * and so on, across every completarInfoBoleto call.
     */
    private int index = 0;
    /**
     * Running total of parsed lines over all completarInfoBoleto calls; it bounds the index
     * accepted from a ".n" key suffix.
     */
    private int totalLinhas = 0;
    /**
     * Fields of the line being parsed, shared with the setCampos and processarCodBarras helpers;
     * it is replaced for every line.
     */
    private String[] campos;

    /**
     * Copies every template field onto each slip, overwriting what the slip had, and records its
     * list position. It returns the internal list field itself.
     */
    public List<EBoleto> getBoletos() {
        // A receipt barcode with no slip created yet still yields one entry: slot 0 is created and
        // marked receipt-only, so the result is not empty.
        if (boletos.size() == 0 && ebol.getCodigoBarrasComprovante() != null)
            getBoleto(0).setSomenteComprovante(true);
        
        for (int i = 0; i < boletos.size(); i++) {
            EBoleto bol = boletos.get(i);
            
            bol.setAceite(ebol.getAceite());
            bol.setAgenciaCodigoCedente(ebol.getAgenciaCodigoCedente());
            bol.setCarteira(ebol.getCarteira());
            bol.setCdCliente(ebol.getCdCliente());
            bol.setCedente(ebol.getCedente());
            bol.setCndRepresentante(ebol.getCndRepresentante());
            bol.setDataProcessamento(ebol.getDataProcessamento());
            bol.setEspecie(ebol.getEspecie());
            bol.setLocalPgto(ebol.getLocalPgto());
            bol.setMoeda(ebol.getMoeda());
            bol.setNnfe(ebol.getNnfe());
            bol.setSacadoEndereco(ebol.getSacadoEndereco());
            bol.setSacadoIdentificacao(ebol.getSacadoIdentificacao());
            bol.setSacadoTelefone(ebol.getSacadoTelefone());
            bol.setIdItinerario(ebol.getIdItinerario());
            bol.setNumeroVolumes(ebol.getNumeroVolumes());
            bol.setNumerosNFs(ebol.getNumerosNFs());
            bol.setIdTransportadora(ebol.getIdTransportadora());
            bol.setSerie(ebol.getSerie());
            bol.setIdCliente(ebol.getIdCliente());
            bol.setCnpjCliente(ebol.getCnpjCliente());
            bol.setCidadeCliente(ebol.getCidadeCliente());
            bol.setNomeCliente(ebol.getNomeCliente());
            bol.setCnpjEmitente(ebol.getCnpjEmitente());
            bol.setNumeroPedido(ebol.getNumeroPedido());
            bol.setCodigoBarrasComprovante(ebol.getCodigoBarrasComprovante());
            // The position lets each slip know its order, e.g. the third barcode record's slip
            // gets 2.
            bol.setIndiceBoleto(i);
        }
        
        return boletos;
    }

    public ConversorBoletoND() {
        this.ebol = new EBoleto();
    }
    

    /**
     * Maps a key such as "BOLETO_NOSSO_NUMERO.2" to slip 2; a key without a dot maps to slip 0. A
     * non-numeric suffix throws NumberFormatException, which popularBoleto wraps in
     * ConversaoBoletoException.
     */
    private EBoleto getBoleto(String chave) {
        String[] split = chave.split("\\.");
        int i = (split.length >= 2) ?
                    Integer.parseInt(split[1]): 0;
        // The upper bound is the number of lines read so far, but at least 1, so slip 0 is always
        // accepted. With totalLinhas 10, ".9" passes and ".10" throws.
        if (i < 0 || i >= Math.max(totalLinhas, 1))
            throw new IllegalArgumentException("Indice de boleto invalido: " + chave);
        
        return getBoleto(i);
    }
    
    /**
     * Pads the list up to index i, so asking for slip 3 on an empty list creates four entries and
     * returns the last one.
     */
    private EBoleto getBoleto(int i) {
        for (int j = boletos.size(); j < (i + 1); j++)
            boletos.add(new EBoleto());
                
        return boletos.get(i);
    }
    /**
     * Needs the code, the raw barcode and the formatted line. The bank name and code are chosen
     * from the first three characters of the formatted line.
     */
    private void processarCodBarras() throws ConversaoBoletoException {
        if (campos.length < 3)
            throw new ConversaoBoletoException("Qtde de campos invalida: " + campos.length);
        // The post-increment makes barcode records fill slips in the order they appear,
        // independent of any ".n" suffix.
        EBoleto bol = getBoleto(index++);
        bol.setCodigoBarras(campos[1]);
        bol.setCodigoBarrasFormatado(campos[2]);
        
        if (bol.getCodigoBarrasFormatado() != null) {
            if (bol.getCodigoBarrasFormatado().startsWith("001")) {
                bol.setNomeBanco("Banco do Brasil");
                bol.setCodigoBanco("001-9");
            } else
            if (bol.getCodigoBarrasFormatado().startsWith("341")) {
                bol.setNomeBanco("Itaú");
                bol.setCodigoBanco("341-7");
            } else
            if (bol.getCodigoBarrasFormatado().startsWith("745")) {
                bol.setNomeBanco("Citibank");
                bol.setCodigoBanco("745-5");
            } else
            if (bol.getCodigoBarrasFormatado().startsWith("422")) {
                bol.setNomeBanco("Safra");
                bol.setCodigoBanco("422-7");
            } else
            if (bol.getCodigoBarrasFormatado().startsWith("033")) {
                bol.setNomeBanco("Santander");
                bol.setCodigoBanco("033-7");
            } else
            if (bol.getCodigoBarrasFormatado().startsWith("151")) {
                bol.setNomeBanco("Nossa Caixa");
                bol.setCodigoBanco("151-1");
            } else
            if (bol.getCodigoBarrasFormatado().startsWith("104")) {
                bol.setNomeBanco("Caixa Econômica Federal");
                bol.setCodigoBanco("104-0");
            } else
            if (bol.getCodigoBarrasFormatado().startsWith("237")) {
                bol.setNomeBanco("BRADESCO");
                bol.setCodigoBanco("237-2");
            } else
            if (bol.getCodigoBarrasFormatado().startsWith("269")) {
                bol.setNomeBanco("HSBC");
                bol.setCodigoBanco("269-4");
            } else {
                bol.setNomeBanco("");
                bol.setCodigoBanco(bol.getCodigoBarrasFormatado().substring(0, 3));
            }
        } else {
            // With no formatted line, both bank values are empty strings rather than null.
            bol.setNomeBanco("");
            bol.setCodigoBanco("");
        }
    }
    
    /**
     * Takes the city from the parsed XML and the series from the message, parses the text, then
     * builds the payer line as name plus masked CNPJ. If there is no CNPJ it uses the masked CPF,
     * and if there is neither it uses the bare name.
     */
    private void _popularBoletos(String conteudo, EMensagemEletronicaPojo eme) throws ConversaoBoletoException {
        
        // The cast requires the message's XML object to be an NFeDocument; any other type throws
        // ClassCastException, which popularBoleto wraps.
        NFeDocument nfe = (NFeDocument) eme.getMeXml().getXmlObject();

        ebol.setCidadeCliente(nfe.getNFe().getInfNFe().getDest().getEnderDest().getXMun());
        ebol.setSerie(eme.getSerie());
        
        completarInfoBoleto(conteudo);

        if (eme != null) {
            StringBuilder sb = new StringBuilder(256);
            sb.append(eme.getRazaoSocialDest());
            if (eme.getCnpjDest() != null)
                sb.append(" - CNPJ: ").append(eme.getCnpjDest().getWithMask());
            else if(eme.getCpfDest() != null)
                sb.append(" - CPF: ").append(eme.getCpfDest().getWithMask());
            ebol.setSacadoIdentificacao(sb.toString());
            ebol.setSacadoEndereco(eme.getEnderecoDestUmaLinha());
            ebol.setSacadoTelefone(eme.getTelefoneDest());
            // Several invoice numbers from the message become one string, shared by all slips
            // through the template.
            ebol.setNumerosNFs(eme.getNumrDocumentoFiscal().toString());
        }
    }

    /**
     * Same steps for a single NF-e inside a sending document. Here CNPJ and CPF count only when
     * not blank, and the phone is set only when the address has one, otherwise it keeps any
     * earlier value.
     */
    private void _popularBoletos(String conteudo, EnviNFeDocument nfe) throws ConversaoBoletoException {

        ebol.setCidadeCliente(nfe.getEnviNFe().getNFe().getInfNFe().getDest().getEnderDest().getXMun());
        // The series text must be an integer; otherwise NumberFormatException is wrapped by
        // popularBoleto.
        ebol.setSerie(Integer.parseInt(nfe.getEnviNFe().getNFe().getInfNFe().getIde().getSerie()));
        
        completarInfoBoleto(conteudo);

        if (nfe != null) {
            StringBuilder sb = new StringBuilder(256);
            sb.append(nfe.getEnviNFe().getNFe().getInfNFe().getDest().getXNome());
            if (StringUtils.isNotBlank(nfe.getEnviNFe().getNFe().getInfNFe().getDest().getCNPJ()))
                sb.append(" - CNPJ: ").append(new UCpfCnpj(nfe.getEnviNFe().getNFe().getInfNFe().getDest().getCNPJ()).getWithMask());
            else if(StringUtils.isNotBlank(nfe.getEnviNFe().getNFe().getInfNFe().getDest().getCPF()))
                sb.append(" - CPF: ").append(new UCpfCnpj(nfe.getEnviNFe().getNFe().getInfNFe().getDest().getCPF()).getWithMask());
            ebol.setSacadoIdentificacao(sb.toString());
            ebol.setSacadoEndereco(
                    XmlBeanUtil.getEnderecoUmaLinha(nfe.getEnviNFe().getNFe().getInfNFe().getDest().getEnderDest()));
            if (nfe.getEnviNFe().getNFe().getInfNFe().getDest().getEnderDest().isSetFone())
                ebol.setSacadoTelefone(nfe.getEnviNFe().getNFe().getInfNFe().getDest().getEnderDest().getFone());
            ebol.setNumerosNFs(nfe.getEnviNFe().getNFe().getInfNFe().getIde().getNNF());
        }
    }

    /**
     * Variant for the other sending-document type: only the first NF-e in its array is read. CNPJ
     * and CPF are tested for null here, not for blank.
     */
    private void _popularBoletos(String conteudo, br.inf.portalfiscal.nfe.EnviNFeDocument nfe) throws ConversaoBoletoException {

        ebol.setCidadeCliente(nfe.getEnviNFe().getNFeArray(0).getInfNFe().getDest().getEnderDest().getXMun());
        ebol.setSerie(Integer.parseInt(nfe.getEnviNFe().getNFeArray(0).getInfNFe().getIde().getSerie()));
        
        completarInfoBoleto(conteudo);

        if (nfe != null) {
            StringBuilder sb = new StringBuilder(256);
            sb.append(nfe.getEnviNFe().getNFeArray(0).getInfNFe().getDest().getXNome());
            if (nfe.getEnviNFe().getNFeArray(0).getInfNFe().getDest().getCNPJ() != null)
                sb.append(" - CNPJ: ").append(new UCpfCnpj(nfe.getEnviNFe().getNFeArray(0).getInfNFe().getDest().getCNPJ()).getWithMask());
            else if(nfe.getEnviNFe().getNFeArray(0).getInfNFe().getDest().getCPF() != null)
                sb.append(" - CPF: ").append(new UCpfCnpj(nfe.getEnviNFe().getNFeArray(0).getInfNFe().getDest().getCPF()).getWithMask());
            ebol.setSacadoIdentificacao(sb.toString());
            ebol.setSacadoEndereco(
                    XmlBeanUtil.getEnderecoUmaLinha(nfe.getEnviNFe().getNFeArray(0).getInfNFe().getDest().getEnderDest()));
            if (nfe.getEnviNFe().getNFeArray(0).getInfNFe().getDest().getEnderDest().isSetFone())
                ebol.setSacadoTelefone(nfe.getEnviNFe().getNFeArray(0).getInfNFe().getDest().getEnderDest().getFone());
            ebol.setNumerosNFs(nfe.getEnviNFe().getNFeArray(0).getInfNFe().getIde().getNNF());
        }
    }

    /**
     * Each public entry point turns any runtime error during parsing or XML navigation into
     * ConversaoBoletoException, so callers handle a single checked type.
     */
    public void popularBoleto(String conteudo, EnviNFeDocument nfe) throws ConversaoBoletoException {
        try {
            _popularBoletos(conteudo, nfe);
        } catch (RuntimeException e) {
            throw new ConversaoBoletoException(e);
        }
    }

    public void popularBoleto(String conteudo, EMensagemEletronicaPojo eme) throws ConversaoBoletoException {
        try {
            _popularBoletos(conteudo, eme);
        } catch (RuntimeException e) {
            throw new ConversaoBoletoException(e);
        }
    }

    public void popularBoleto(String conteudo, br.inf.portalfiscal.nfe.EnviNFeDocument nfe)
                    throws ConversaoBoletoException {
        try {
            _popularBoletos(conteudo, nfe);
        } catch (RuntimeException e) {
            throw new ConversaoBoletoException(e);
        }
    }

    /**
     * Splits on line breaks together with their surrounding spaces and tabs, so blank lines
     * collapse: "2200;a;b \r\n\r\n 2300;c;d" gives two lines. Lines with fewer than three fields
     * are skipped. Field 0 must parse as an integer, and codes not listed are ignored. Calling it
     * again adds to the same template, slips and barcode counter.
     */
    public void completarInfoBoleto(String conteudo) throws ConversaoBoletoException {
        Integer icampo = null;
        String[] linhas = conteudo.split("[ \t]*([\r\n][ \t]*)+");
        // This is added before any line is parsed, so ".n" keys in this text are checked against a
        // total that already includes all its lines.
        totalLinhas += linhas.length;
        for (int i = 0; i < linhas.length; i++) {
            campos = linhas[i].split(";");
            if (campos.length < 3) // Linha mal formada
                continue;
            switch (icampo = Integer.parseInt(campos[0])) {
            case 2200: ebol.setCnpjEmitente(campos[1]); break;
            case 2300: ebol.setNomeCliente(campos[2]); break;

            // campos 20200 nao tratados seguem para o tratamento do 21200
            case 20200: if (setCampos20200()) break;
            case 20300:
            case 21200:
                       setCampos21200();
                       break;

            case 20150: processarCodBarras(); break;
            case 20160:
            case 21150:
                // The receipt barcode is stored once on the template, so getBoletos gives it to
                // every slip.
                if (campos[1].trim().toUpperCase().startsWith("BARRAS_COMPROVANTE")) {
                    ebol.setCodigoBarrasComprovante(campos[2]);
                }
                break;

            case 20170:
                if (campos[1].trim().toUpperCase().startsWith("QRCODE")) {
                    // The QR code is per slip, chosen by the key's ".n" suffix, e.g. "QRCODE.1"
                    // goes to slip 1.
                    getBoleto(campos[1]).setQrCodePix(campos[2]);
                }
                break;

            } // switch
        } // for
    } // process

    /**
     * Normalises the key in campos in place before the prefix tests. The tests match prefixes, so
     * a key such as "PEDIDO_X" still sets the order number.
     */
    private void setCampos21200() {
        campos[1] = campos[1].trim().toUpperCase();
        if (campos[1].startsWith("TRANSPORTADORA")) {
            ebol.setIdTransportadora(campos[2]);
        }
        else if (campos[1].startsWith("GIRO")) {
            ebol.setIdItinerario(campos[2]);
        } else if (campos[1].startsWith("CLIENTE")) {
            ebol.setIdCliente(campos[2]);
        } else if (campos[1].startsWith("CNPJ_CLIENTE")) {
            ebol.setCnpjCliente(campos[2]);
        } else if (campos[1].startsWith("UNIDADES")) {
            ebol.setNumeroVolumes(campos[2].trim());
        } else if (campos[1].startsWith("PEDIDO")) {
            ebol.setNumeroPedido(campos[2]);
        }
    }

    /**
     * Tries the slip-data keys first, then the instruction keys. A false result tells the switch
     * to fall through to the 21200 handling. Because the key is normalised here, the later trim is
     * harmless.
     */
    private boolean setCampos20200() {
        boolean isProcessado;
        campos[1] = campos[1].trim().toUpperCase();
        if ((isProcessado = setCampos20200DadosBoletos())) {
            return isProcessado;
        }
        if ((isProcessado = setCampos20200Outros())) {
            return isProcessado;
        }
        return false;
    }

    /**
     * Instruction lines and the rebate are per slip, addressed by the ".n" suffix; false means no
     * prefix matched.
     */
    private boolean setCampos20200Outros() {
        if (campos[1].startsWith("INSTRUCAO1")) {
            getBoleto(campos[1]).setInstrucao1(campos[2]);
        } else if (campos[1].startsWith("INSTRUCAO2")) {
            getBoleto(campos[1]).setInstrucao2(campos[2]);
        } else if (campos[1].startsWith("INSTRUCAO3")) {
            getBoleto(campos[1]).setInstrucao3(campos[2]);
        } else if (campos[1].startsWith("INSTRUCAO4")) {
            getBoleto(campos[1]).setInstrucao4(campos[2]);
        } else if (campos[1].startsWith("INSTRUCAO5")) {
            getBoleto(campos[1]).setInstrucao5(campos[2]);
        } else if (campos[1].startsWith("INSTRUCAO6")) {
            getBoleto(campos[1]).setInstrucao6(campos[2]);
        } else if (campos[1].startsWith("INSTRUCAO7")) {
            getBoleto(campos[1]).setInstrucao7(campos[2]);
        } else if (campos[1].startsWith("INSTRUCAO8")) {
            getBoleto(campos[1]).setInstrucao8(campos[2]);
        } else if (campos[1].startsWith("ABATIMENTO")) {
            getBoleto(campos[1]).setDescontoAbatimento(campos[2]);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Splits the keys between shared values written to the template and per-slip values written
     * through getBoleto(key). Unmatched keys go on to the client keys, and true means the line was
     * consumed.
     */
    private boolean setCampos20200DadosBoletos() {
        if (campos[1].startsWith("L_PAGAMENTO")) {

            ebol.setLocalPgto(campos[2]);

        } else if (campos[1].startsWith("BOLETO_DATA_VENCIMENTO")) {

            getBoleto(campos[1]).setDataVencimento(campos[2]);
        } else {
            if (campos[1].startsWith("BOLETO_CEDENTE")) {

                ebol.setCedente(campos[2]);
            } else if (campos[1].startsWith("BOLETO_AGENCIA_CDCEDENTE")) {

                ebol.setAgenciaCodigoCedente(campos[2]);
            } else if (campos[1].startsWith("BOLETO_NR_DOCUMENTO")) {
                getBoleto(campos[1]).setNumeroDocumento(campos[2]);
            } else if (campos[1].startsWith("BOLETO_ESPECIE")) {

                ebol.setEspecie(campos[2]);
            } else if (campos[1].startsWith("BOLETO_ACEITE")) {

                ebol.setAceite(campos[2]);
            } else if (campos[1].startsWith("BOLETO_DATA_PROCESSAMENTO")) {

                ebol.setDataProcessamento(campos[2]);
            } else if (campos[1].startsWith("BOLETO_NOSSO_NUMERO")) {

                getBoleto(campos[1]).setNossoNumero(campos[2]);
            } else if (campos[1].startsWith("BOLETO_CIP")) {

                getBoleto(campos[1]).setCip(campos[2]);
            } else if (campos[1].startsWith("BOLETO_CARTEIRA")) {

                ebol.setCarteira(campos[2]);
            } else if (campos[1].startsWith("BOLETO_MOEDA")) {

                ebol.setMoeda(campos[2]);
            } else if (campos[1].startsWith("BOLETO_ENDERECO_VLRDUPLICATA")) {
                getBoleto(campos[1]).setValorDuplicata(campos[2]);
            } else {
                if (setDados20200Client())
                    return true;
                return false;
            }
        }
        return true;
    }

    /**
     * Client and representative codes are shared by all slips; returns false when no key matches.
     */
    private boolean setDados20200Client() {
        if (campos[1].startsWith("CDNREPRESENTANTE")) {
            ebol.setCndRepresentante(campos[2]);
        } else if (campos[1].startsWith("CDCLIENTE")) {

            ebol.setCdCliente(campos[2]);
        } else if (campos[1].startsWith("NNFE")) {

            ebol.setNnfe(campos[2]);
        } else {
            return false;
        }
        return true;
    }
}
