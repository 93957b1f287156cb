/*
 * Converts a TXT-SP lot message into lot XML through ConversorTxtXml, using the lot id from
 * getIdLote. Conversion failures are mapped to ConversaoException carrying rejection messages. As
 * in the other TXT converters, a static recognizer shared by all instances decides which inputs
 * match, and the descriptor constructor replaces it. The originator is read from the first C02
 * line that carries a non-blank second field.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.conversor.txt.ConversorTxtXml;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.oobj.ConversorLoteXmlOobjAdapterAntigo;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Texto;
import br.inf.portalfiscal.nfe.EnviNFeDocument;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Converte mensagens TXT-SP de envio de lote de NFe para XML-SEFAZ (<enviNFe>).
 */
public class ConversorLoteTxtSPXmlAdapterAntigo extends ConversorLoteXmlOobjAdapterAntigo
{
	@SuppressWarnings("hiding")
	private static Logger log = Logger.getLogger(ConversorLoteTxtSPXmlAdapterAntigo.class);

    /**
     * Tipo de conteúdo customizado das mensagens TXT.
     */
    public static final String TIPO_CONTEUDO_CUSTOMIZADO = "tpcustom-txt";

    /**
     * Padrão de arquivo TXT do lote sendo enviado diretamente pelo ERP, normalmente precedido de
     * uma pasta que identifica o contribuinte, ou outra indicação, e um separador regex (ou seja,
     * duas barras invertidas seguidas de uma barra normal).
     */
    public static final String PADRAO_MSG_LOTE_TXT_SP = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lote-[0-9]{1,15}\\.txt";
    
    /**
     * Default recognizer for the lote-<digits>.txt pattern, such as "empresa/lote-123.txt". It
     * stays in place when the no-argument constructor is used.
     */
    private static ReconhecedorPadraoEntrada reconhecedor = new ReconhecedorPadraoEntrada(PADRAO_MSG_LOTE_TXT_SP);

    public ConversorLoteTxtSPXmlAdapterAntigo()
    {
        super();
    }
    
    /**
     * @param xconv Elemento DOM4J interpretado como um descritor atributos do conversor.
     */
    public ConversorLoteTxtSPXmlAdapterAntigo(Element xconv)
    {
        reconhecedor = new ReconhecedorPadraoEntrada(this, xconv);
    }

	@Override
	protected String getXmlPreConvertido(EMensagemCrua msg) throws ConversaoException
	{
		String txt = msg.getConteudo();
		
		try
		{
			// No parsed enviNFe exists yet, so getIdLote receives only the raw message and a null
			// document.
			String xml = ConversorTxtXml.converter(txt, getIdLote(msg,null));
			log.debug("XML resultante do TXT-SP:\n"+xml);			
			return xml;
		}
		catch(FalhaArquivoException e)
		{
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
		} catch (IDLoteInvalidoException e) {
			// Only the rejected lot id reaches the rejection message, and the caught exception is
			// not attached as the cause.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoLoteIDInvalidoOobj(e.getIdLote()));
		}
	}
	
	@Override
	protected Long getIdLote(EMensagemCrua msg, EnviNFeDocument envi) throws IDLoteInvalidoException {
		return super.getIdLote(msg, envi);
	}
	
	@Override
	protected String getTipoConteudoCustomizado()
	{
		return TIPO_CONTEUDO_CUSTOMIZADO;
	}

	@Override
	public String getPadraoEntradaDefault()
	{
		return getPadraoEntrada();
	}

	public static String getPadraoEntrada()
	{
		return PADRAO_MSG_LOTE_TXT_SP;
	}
	
	@Override
	public boolean reconhece(EMensagemCrua msg)
	{
		return s_reconhece(msg);
	}
	
	public static boolean s_reconhece(EMensagemCrua msg)
	{
		// Returns false instead of failing when no recognizer is set.
		if(reconhecedor == null)
		    return false;
		return reconhecedor.reconhece(msg);
	}

    @Override
    public ReconhecedorPadraoEntrada getReconhecedor()
    {
        return reconhecedor;
    }
    
    @Override
    public String identificarOriginador(EMensagemCrua msg)
    {
        return s_identificarOriginador(msg);
    }
    
    public static String s_identificarOriginador(EMensagemCrua msg)
    {
        String[] linhas = Texto.retornarLinhasNaoVaziasTrim(msg.getConteudo());
        for (String linha : linhas)
            if (linha.startsWith("C02"))
            {
                // Spaces and tabs are removed before splitting, so "C02| 123 456 |" yields
                // "123456" as the second field. That value is returned as is, with no mask
                // removal.
                String[] campos = linha.replaceAll("[ \\t]+", "").split("\\|");
                if (campos.length > 1 && StringUtils.isNotBlank(campos[1]))
                    return campos[1];
            }
        // Null when no C02 line has a non-blank second field, including when the content is empty.
        return null;
    }
}
