/*
 * Builds the QR code value for NFC-e documents and turns QR code text into PNG images.
 * preencherValorNFCe delegates to gerarValorNFCe, which reads the emission timestamp from the
 * document XML through extrairDataEmissaoDoXml and passes it, with fields of the ENFe, to the
 * inherited gerarValorQRCodeNFCe. The two static helpers only render an already built QR string
 * and return empty results for blank input.
 */
package br.com.zenmeren.me.util;

import br.com.zenmeren.exception.TokenNaoEncontradoException;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.util.qrcode.CommonsQRCodeUtil;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.negocio.NEmpresa;
import br.com.zenmeren.relatorio.util.io.QrCodeUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.xml.security.utils.Base64;
import org.apache.xmlbeans.XmlCursor;

public class MotorBaseQRCodeUtil extends CommonsQRCodeUtil {
	
	private static final String NAMESPACE_NFE = "http://www.portalfiscal.inf.br/nfe";

	private static final String NOME_ARQUIVO_QR_CODE = "qrCode.png";

	public MotorBaseQRCodeUtil() {
		super();
	}
	
	public MotorBaseQRCodeUtil(NEmpresa nEmpresa, KeyedConfigAmbiente keyedConfigAmbiente) {
		super(nEmpresa, keyedConfigAmbiente);
	}

	/**
	 * Only ENFe instances get a value; other types are left untouched. An ENFe whose model is not
	 * NFC-e still reaches gerarValorNFCe and raises NotImplementedException there.
	 */
	public void preencherValorNFCe(EMensagemEletronicaPojo emePojo) throws TokenNaoEncontradoException {
		
		//Preencher o QRCode somente para NF-e
		if(emePojo instanceof ENFe){
			ENFe enfe = (ENFe)emePojo;
			String code = gerarValorNFCe(emePojo);
			enfe.setQRCode(code);
		}
	}

	public String gerarValorNFCe(EMensagemEletronicaPojo emePojo) throws TokenNaoEncontradoException{
		
		//Preencher o QRCode somente para NF-C
		if(!(emePojo instanceof ENFe) || !emePojo.getModelo().isNfce())
			throw new NotImplementedException("Geracao de QRCode somente disponivel para NFCe");
		
		ENFe enfe = (ENFe)emePojo;
		// The emission time is taken as text straight from the XML, so its timezone offset is
		// passed on unchanged.
		String dhEmissTimezone = extrairDataEmissaoDoXml(enfe);
		final String valorQR = gerarValorQRCodeNFCe(enfe.getCnpjEmit(), dhEmissTimezone, 
				enfe.getLoteMeVigente().getLote().getUfReceptora(), enfe.getChaveAcesso(), 
				enfe.getAmbiente(),	enfe.getIDDestinatario(), enfe.getValorTotal(), enfe.getValorICMS(), 
				enfe.getDigestValue().getBytes(), enfe.getTipoEmissao(), enfe.getVersaoMe());
		return valorQR;
	}
	
	protected String extrairDataEmissaoDoXml(ENFe enfe){
		
		// Binds the xq prefix to the NFe namespace so the path matches namespaced dhEmi elements;
		// $this//… searches every descendant of the document root.
		String xqNamespace = String.format("declare namespace xq='%s';", NAMESPACE_NFE);
		String query = xqNamespace + "$this//xq:dhEmi";
		
		XmlCursor xmlCursor = enfe.getMeXml().getXmlObject().newCursor();
		try{
			xmlCursor.selectPath(query);
			// Only the first matching dhEmi is used.
			boolean hasSelection = xmlCursor.toNextSelection();
			if(!hasSelection){
				throw new IllegalArgumentException("DhEmi nao encontrado no xml. Provavelmente o lote e invalido");
			}
			
			return xmlCursor.getTextValue();
		}finally{
			// Runs on both the return and the exception path, so the cursor is released either
			// way.
			xmlCursor.dispose();
		}
	}

	/**
	 * Returns a data URI that can be embedded directly as an image source, or an empty string when
	 * the QR text is null or blank.
	 */
	public static String getQrCodeImagem(String qrCode){
		String qrCode64 = "";
		if(StringUtils.isNotBlank(qrCode)){
			qrCode64 = "data:image/png;base64,"+Base64.encode(QrCodeUtil.gerarQrCodeByteArray(qrCode));
		}
		return qrCode64;
	}
	
	/**
	 * Yields a map with a single qrCode.png entry, or an empty map when the QR text is blank, so
	 * callers can iterate it as attachments.
	 */
	public static Map<String, byte[]> getQrCodeImagemPNG(String qrCode){
		Map<String, byte[]> imagemQRCode = new HashMap<String, byte[]>();

		if(StringUtils.isNotBlank(qrCode)){
			imagemQRCode.put(NOME_ARQUIVO_QR_CODE, QrCodeUtil.gerarQrCodeByteArray(qrCode));			
		}
		return imagemQRCode;
	}
}
