/*
 * Adapts a parsed NFe 4.00 send-response document (XMLBeans) to the RetEnvi interface, reading
 * status, state, environment, timestamps and receipt data from the root TRetEnviNFe element. The
 * constructor caches that root and its infRec, and decides once whether the response is
 * synchronous from whether a protNFe element is present. When it is synchronous, getProt wraps the
 * embedded protocol and getRetConsReci presents this same response as a receipt-query result. When
 * it is not, both return null and getNumrRecibo is where the receipt number comes from.
 */
package br.com.zenmeren.nfe4_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe4_00.RetEnviNFeDocument;
import br.inf.portalfiscal.nfe4_00.TRetEnviNFe;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xmlbeans.XmlObject;

public class ERetEnviNFe_4_00 implements RetEnvi {

	private final TRetEnviNFe ret;
	private final TRetEnviNFe.InfRec inf;
	private final RetEnviNFeDocument doc;
	private boolean sincrono;
	
	public ERetEnviNFe_4_00(RetEnviNFeDocument doc) {
		this.doc = doc;
		this.ret = doc.getRetEnviNFe();
		// infRec may be absent, which is why getNumrRecibo and getTempoMedioSeg check it for null
		// before reading from it.
		this.inf = doc.getRetEnviNFe().getInfRec();
		// The flag set here is what getProt and getRetConsReci branch on.
		this.sincrono = doc.getRetEnviNFe().getProtNFe() != null;
	}

	@Override
	public Mensagem getCStat() {
		return MensagemBuilder.mensagem(ret.getCStat(), ret.getXMotivo(), MODELO_ME.NFE);
	}

	@Override
	public String getVersaoAplicativoSefaz() {
		return ret.getVerAplic();
	}

	@Override
	public String getVersaoSchema() {
		return ret.getVersao();
	}

	@Override
	public String getXMotivo() {
		return ret.getXMotivo();
	}

	@Override
	public UF getUf() {
		return UF.fromCodigo(ret.getCUF().toString());
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbiente() {
		return TIPO_AMBIENTE.fromValue(ret.getTpAmb().toString());
	}

	/**
	 * The lookbehind matches the digit run that follows the literal nRec: without including that
	 * prefix in the captured text.
	 */
	private Pattern PATTERN = Pattern.compile("(?<=nRec:)(\\d+)");

	@Override
	public Long getNumrRecibo() {
		// A number taken from infRec is parsed with Long.parseLong, so a non-numeric value throws
		// NumberFormatException.
		if (inf != null && inf.getNRec() != null) {
			return Long.parseLong(inf.getNRec());
		} else if (getCStat().isRejeicaoDuplicidade()) {
			String xMotivo = getXMotivo();
			if (xMotivo.contains("[nRec:")) {
				Matcher matcher= PATTERN.matcher(xMotivo);
				if (matcher.find()) {
					String nRec = matcher.group(0);
					return Long.parseLong(nRec);
				}
			}
		}
		return null;
	}

	@Override
	public Integer getTempoMedioSeg() {
		if (inf != null && inf.getTMed() != null) {
			return Integer.parseInt(inf.getTMed());
		}
		// A missing infRec or tMed gives 0, not null.
		return 0;
	}

	@Override
	public Date getDhRecebimento() {
		// The UF resolved from cUF is passed along with dhRecbto, so getUf must succeed for this
		// to work.
		return Data.formatarTimezone(getUf(), ret.getDhRecbto());
	}
	
	@Override
	public String getTimeZoneDhRecebimento() {
		return Timezone.getTimezone(ret.getDhRecbto());
	}

	@Override
	public boolean isSincrono() {
		return this.sincrono;
	}

	@Override
	public Prot getProt() {
		if (this.sincrono) {
			// This relies on protNFe still being present, as it was when the constructor set
			// sincrono.
			return new EProtNFe_4_00(ret.getProtNFe().getInfProt());
		} else {
			return null;
		}
	}

	@Override
	public RetConsReci getRetConsReci() {
		if(this.sincrono) {
			// The local ret shadows the TRetEnviNFe field. Inside the anonymous class it refers to
			// this wrapper, so every getter there delegates to this object's own methods.
			ERetEnviNFe_4_00 ret = this;
			RetConsReci retCon = new RetConsReci() {
				@Override
				public XmlObject getXmlObject() {
					// Returns the whole send-response document, not a separate receipt-query
					// document.
					return doc;
				}
				@Override
				public String getXMotivo() {
					return ret.getXMotivo();
				}
				@Override
				public String getVersaoAplicativoSefaz() {
					return ret.getVersaoAplicativoSefaz();
				}
				@Override
				public UF getUf() {
					return ret.getUf();
				}
				@Override
				public List<Prot> getProtList() {
					// A one-element list holding the result of getProt().
					return Arrays.asList(getProt());
				}
				@Override
				public Long getNumrRecibo() {
					return ret.getNumrRecibo();
				}
				@Override
				public Mensagem getCStat() {
					return ret.getCStat();
				}
				@Override
				public TIPO_AMBIENTE getAmbiente() {
					return ret.getTipoAmbiente();
				}
			};
			return retCon;
		}
		return null;
	}

}
