/*
 * Builds the version 1.00 objects for DF-e distribution: the request, the return, the processed
 * pair and each distributed document, either from field values or by parsing XML. One shared
 * instance is exposed through getInstance, and the class holds no state besides the logger. The
 * parsing constructors may throw XbeanParseException, which these methods pass on to the caller.
 */
package br.com.zenmeren.mde;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.mde.distdfe.DistDFe;
import br.com.zenmeren.mde.distdfe.DocDist;
import br.com.zenmeren.mde.distdfe.ProcDistDFe;
import br.com.zenmeren.mde.distdfe.RetDistDFe;
import br.com.zenmeren.mde.distdfe.v_1_00.DistDFe_1_00;
import br.com.zenmeren.mde.distdfe.v_1_00.ProcCancNFeDocDist_1_00;
import br.com.zenmeren.mde.distdfe.v_1_00.ProcDistDFe_1_00;
import br.com.zenmeren.mde.distdfe.v_1_00.ProcEventoNFeDocDist_1_00;
import br.com.zenmeren.mde.distdfe.v_1_00.ProcNFeDocDist_1_00;
import br.com.zenmeren.mde.distdfe.v_1_00.ResumoEventoNFeDocDist_1_00;
import br.com.zenmeren.mde.distdfe.v_1_00.ResumoNFeDocDist_1_00;
import br.com.zenmeren.mde.distdfe.v_1_00.RetDistDFe_1_00;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import org.apache.log4j.Logger;

/**
 * Implementacao de MDeXBeanFactory para a distribuicao de DF-e 1.00, a unica versao do leiaute.
 */
public class MDeXBeanFactoryImpl extends MDeXBeanFactory {

	private static final Logger LOG = Logger.getLogger(MDeXBeanFactoryImpl.class);

	private static final MDeXBeanFactoryImpl INSTANCE = new MDeXBeanFactoryImpl();

	private MDeXBeanFactoryImpl() {
	}

	public static MDeXBeanFactoryImpl getInstance() {
		return INSTANCE;
	}

	@Override
	public DistDFe getDistDFe(VERSAO_ME versao, TIPO_AMBIENTE tpAmb, UF ufAutor, UCpfCnpj cpfCnpj, Long distNSU,
			Long consNSU) {
		// The versao argument is only passed through to the 1.00 class; this method does not
		// choose a class by it.
		return new DistDFe_1_00(versao, tpAmb, ufAutor, cpfCnpj, distNSU, consNSU);
	}

	@Override
	public DistDFe getDistDFe(String xml) throws XbeanParseException {
		return new DistDFe_1_00(xml);
	}

	@Override
	public RetDistDFe getRetDistDFe(UCpfCnpj docInteressado, String xml) throws XbeanParseException {
		return new RetDistDFe_1_00(docInteressado, xml);
	}

	@Override
	public ProcDistDFe getProcDistDFe(String distXml, String retXml) throws XbeanParseException {
		// The request is parsed first because the return parser needs the CNPJ of the interested
		// party, which is taken from the request.
		DistDFe distDFe = getDistDFe(distXml);
		return getProcDistDFe(distDFe, getRetDistDFe(distDFe.getCnpjInteressado(), retXml));
	}

	@Override
	public ProcDistDFe getProcDistDFe(DistDFe distDFe, RetDistDFe retDistDFe) {
		return new ProcDistDFe_1_00(distDFe, retDistDFe);
	}

	/**
	 * Parses one XML that already holds both parts, unlike the variant that takes two strings.
	 */
	@Override
	public ProcDistDFe getProcDistDFe(String xml) throws XbeanParseException {
		return new ProcDistDFe_1_00(xml);
	}

	/**
	 * O documento distribuido no tipo do seu XML (resumo de NF-e ou de evento, NF-e, evento ou
	 * cancelamento processados); outro tipo e registrado e da null.
	 */
	@Override
	public DocDist getDocDist(UCpfCnpj docInteressado, String xml, Long nsu) throws XbeanParseException {
		// The switch dispatches on the type detected from the XML content, and the same
		// docInteressado and NSU go to every document class.
		TIPO_DOCUMENTO tipo = TIPO_DOCUMENTO.identificaTipoDocumento(xml);
		switch (tipo) {
		case RES_NFE:
			return new ResumoNFeDocDist_1_00(docInteressado, xml, nsu);
		case RES_EVENTO:
			return new ResumoEventoNFeDocDist_1_00(docInteressado, xml, nsu);
		case PROC_NFE:
			return new ProcNFeDocDist_1_00(docInteressado, xml, nsu);
		case PROC_EVENTO_NFE:
			return new ProcEventoNFeDocDist_1_00(docInteressado, xml, nsu);
		case PROC_CANC_NFE:
			return new ProcCancNFeDocDist_1_00(docInteressado, xml, nsu);
		default:
			// Any other detected type logs a warning with its NSU and returns null, so callers
			// must skip null documents.
			LOG.warn("Documento distribuido de tipo nao tratado: " + tipo + " (NSU " + nsu + ")");
			return null;
		}
	}
}
