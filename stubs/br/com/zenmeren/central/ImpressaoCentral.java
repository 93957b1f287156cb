// Stand-in for the maker's central service (not had here): the print of what the central authorises.
// For each document of an answered lot that is authorised (and was not printed before, in a
// contingency with prior print), the print envelope (EEnvelopeImpressao, from the document's own XML
// and protocol) goes to the central's print queue oobj_nfe_impressao, with the properties that the
// peripheral's selector takes; when the lot's meta asks for lot and print together, the answer is
// the <emissaoComImpressao> of EnvelopeEmissaoComImpressaoXmlBind instead. A reprint request
// (<reimpressao>) of a document printed here comes back as its print again (the central's
// ProcessadorReimpressao reads the documents from its database, which the stand-in does not have).
package br.com.zenmeren.central;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.EReimpressao;
import br.com.zenmeren.me.entidade.EReimpressaoUtil;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EEnvelopeReimpressaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeEmissaoComImpressaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeLoteXmlBind;
import br.com.zenmeren.me.impressao.ImpressaoUtil;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.http.ClienteFilaHttp;
import br.com.zenmeren.util.fila.http.ConstantesFilaHttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class ImpressaoCentral
{
	private static final Logger LOG = Logger.getLogger(ImpressaoCentral.class);

	private final FilasCentral filas;

	/**
	 * A impressao (envelope ligado) de cada documento impresso, pela chave, para a reimpressao.
	 */
	private final Map<String, byte[]> impressoes = new ConcurrentHashMap<String, byte[]>();

	public ImpressaoCentral(FilasCentral filas)
	{
		this.filas = filas;
	}

	/**
	 * A resposta do lote com a impressao de cada documento autorizado: com o lote e a impressao
	 * juntos, a primeira vai na resposta; as demais, na fila de impressao.
	 */
	public String imprimirLote(String resposta, Map<String, Object> propriedades) throws BindingException, IOException, DocumentException
	{
		EEnvelopeLote envelope = EnvelopeLoteXmlBind.unbind(resposta);
		List<EEnvelopeImpressao> lista = new ArrayList<EEnvelopeImpressao>();
		for (ELoteMensagemEletronicaPojo lme : envelope.getLote().getListLoteMensagemEletronica())
		{
			EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
			// como o distribuidor de impressao do central: a contingencia com impressao previa ja foi impressa
			if (!lme.getStatus().isStatusAutorizada() || eme.getTipoEmissao().isContingenciaImpressaoPrevia())
			{
				continue;
			}
			String qrCode = eme.getModelo().isNfce() ? ((ENFe) eme).getQRCode() : null;
			EEnvelopeImpressao impressao = EEnvelopeImpressao.newEEnvelopeImpressao(eme, false, null, qrCode);
			impressoes.put(impressao.getChaveAcesso().getNoMask(), EnvelopeImpressaoXmlBind.bind(impressao));
			lista.add(impressao);
		}
		if (envelope.getMetaMensagem().isEntregarLoteEImpressaoJuntos() && !lista.isEmpty())
		{
			Document juntos = DocumentHelper.parseText(EnvelopeEmissaoComImpressaoXmlBind.bind(envelope, lista.remove(0)));
			// o lote com a entidade (elote), como o central o responde
			juntos.getRootElement().element("lote").setText(resposta);
			resposta = juntos.asXML();
		}
		for (EEnvelopeImpressao impressao : lista)
		{
			enfileirar(EnvelopeImpressaoXmlBind.bind(impressao), propriedades);
		}
		return resposta;
	}

	/**
	 * Cada chave do pedido ja impressa aqui volta como reimpressao, na impressora do pedido.
	 */
	public void reimprimir(String pedido, Map<String, Object> propriedades) throws BindingException, IOException
	{
		EReimpressao reimpressao = (EReimpressao) EEnvelopeReimpressaoXmlBind.unbind(pedido).getProcessavel();
		for (ChaveAcesso chave : reimpressao.getChaves())
		{
			byte[] impressa = impressoes.get(chave.getNoMask());
			if (impressa == null)
			{
				LOG.warn("DFe nao autorizado por este central e nao sera reimpresso: " + chave.getNoMask());
				continue;
			}
			EEnvelopeImpressao impressao = EnvelopeImpressaoXmlBind.unbind(impressa);
			impressao.setReimpressao(true);
			impressao.setImpressora(new EReimpressaoUtil().determinarImpressoraDaChaveDeAcesso(reimpressao, chave));
			impressao.setCopias(1);
			enfileirar(EnvelopeImpressaoXmlBind.bind(impressao), propriedades);
			LOG.info("Reimpressao enfileirada: " + chave.getNoMask());
		}
	}

	private void enfileirar(byte[] impressao, Map<String, Object> propriedades) throws IOException
	{
		Map<String, Object> mensagem = new HashMap<String, Object>();
		mensagem.put("tipo", ConstantesFilaHttp.TIPO_OBJETO);
		mensagem.put("conteudo", ClienteFilaHttp.serializar(impressao));
		Map<String, Object> copia = new HashMap<String, Object>(propriedades);
		copia.values().removeIf(valor -> valor == null);
		mensagem.put("propriedades", copia);
		filas.enfileirar(ImpressaoUtil.determinarFila(null), mensagem);
	}
}
