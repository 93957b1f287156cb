package br.com.zenmeren.me.entidade;

import br.com.zenmeren.me.IMensagemEletronica;
import br.com.zenmeren.util.exception.ValidacaoException;

import java.util.List;
import java.util.Map;

import org.apache.xmlbeans.XmlObject;

/**
 * Contract shared by the NFe, CTe and MDFe electronic message types; the XML object getters narrow
 * their return type to whatever the caller assigns, so a wrong target type fails only at runtime
 * with a cast error.
 */
public interface MensagemEletronicaXml extends IMensagemEletronica {
	public String getDataEmissaoString();
	
	/**
	 * 
	 * Retorna o objeto dinâmico da mensagem eletrônica, o objeto retornado deve ser o objeto filho de TDFe. 
	 * 
	 * @return
	 * @see TNFe
	 * @see TDFe
	 * @see TCTe
	 * @see TMDFe
	 */
	public <I extends XmlObject> I getXmlObject();
	
	/**
	 * 
	 * O objeto TDFe gerado pela implementação da mensagem eletrônica.
	 * 
	 * @return
	 * @see TDFe
	 */
	public <J extends XmlObject> J getTDFeXmlObject();
	public boolean isValid();
	public String getObsCont(String key);
	public List<Map<String, String>> getObsContList();
	public String montarXmlLote(Long lote);
	/**
	 * Overload that adds a flag for building the batch XML; the single-argument form above takes
	 * only the batch number.
	 */
	public String montarXmlLote(Long lote, boolean XMLSemASSSTR);
	public XmlObject montarProc();
	public String montarProcString();
    /**
     * Rebuilds a batch entity from a processed XML string and throws ValidacaoException when the
     * content is rejected.
     */
    public ELotePojo montarLoteFromProc(String xml) throws ValidacaoException;
    public ELotePojo montarLoteFromProcCanc(String xml) throws ValidacaoException;
    public String getEmailDest();
    public String getTimeDataEmissaoString();
}
