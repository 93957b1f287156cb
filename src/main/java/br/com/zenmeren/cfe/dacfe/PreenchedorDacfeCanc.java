package br.com.zenmeren.cfe.dacfe;

import br.com.zenmeren.me.sat.util.CFeUtil;
import br.com.zenmeren.sat.CFeCancDocument;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static br.com.zenmeren.relatorio.RGerarDameJasper.elemento;
import static br.com.zenmeren.relatorio.RGerarDameJasper.valor;

/**
 * Preenche o {@link RDacfeBean} com o CF-e de cancelamento: a chave do CF-e cancelado (chCanc), a do
 * cancelamento e a data do cancelamento; o QR Code do bean e o do CF-e cancelado, montado do XML (ou o ja montado
 * que a impressao do SAT traz).
 */
public class PreenchedorDacfeCanc {

	public void preencher(RDacfeBean bean, CFeCancDocument cfeCanc, Long nProt, Date dhProt, String custom, String qrCode) {
		Node xml = cfeCanc.getCFeCanc().getDomNode();
		bean.setVenda(false);
		PreenchedorDacfe.preencherComum(bean, xml);
		Element infCFe = elemento(xml, "infCFe");
		// The main key is the cancelled CF-e's, and the QR Code is built with it. The
		// cancellation's own Id goes to chaveAcessoCancelamento.
		String chaveCancelada = infCFe != null ? infCFe.getAttribute("chCanc").replaceAll("\\D", "") : "";
		bean.setChaveAcesso(chaveCancelada);
		bean.setChaveAcessoCancelamento(infCFe != null ? infCFe.getAttribute("Id").replaceAll("\\D", "") : "");
		bean.setDataCancelamento(PreenchedorDacfe.data(valor(xml, "ide/dEmi"), valor(xml, "ide/hEmi")));
		// A cancellation has no separate emission date, so the cancellation date is used.
		bean.setDataEmissao(bean.getDataCancelamento());
		bean.setDataProcessamento(dhProt != null ? dhProt : bean.getDataCancelamento());
		bean.setConteudoCustomizado(custom);
		// A null cancellation date gives an empty timestamp in the QR Code.
		String timestamp = bean.getDataCancelamento() != null ? new SimpleDateFormat("yyyyMMddHHmmss").format(bean.getDataCancelamento()) : "";
		// Here the XML signature wins over the qrCode argument, the reverse of the sale.
		String assinatura = StringUtils.defaultIfBlank(valor(xml, "ide/assinaturaQRCODE"), qrCode);
		bean.setQrCode(StringUtils.contains(assinatura, CFeUtil.SEPARADOR_QRCODE) ? assinatura
				: CFeUtil.buildQRCode(chaveCancelada, timestamp, valor(xml, "total/vCFe"), bean.getDestCpfCnpj(), assinatura));
	}
}
