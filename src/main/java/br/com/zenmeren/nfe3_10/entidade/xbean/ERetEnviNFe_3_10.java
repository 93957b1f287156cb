/*
 * Adapts a version 3.10 NF-e submission reply (RetEnviNFeDocument) to the RetEnvi interface. The
 * constructor caches the reply element and its infRec block, and every getter reads from these.
 * The sincrono flag is set once from whether a protNFe element is present. It decides whether
 * getProt and getRetConsReci return real objects or null. In the synchronous case, getRetConsReci
 * presents this same reply as a receipt-query result, so callers can handle it the same way.
 */
package br.com.zenmeren.nfe3_10.entidade.xbean;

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
import br.inf.portalfiscal.nfe3_10.RetEnviNFeDocument;
import br.inf.portalfiscal.nfe3_10.TRetEnviNFe;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xmlbeans.XmlObject;

public class ERetEnviNFe_3_10 implements RetEnvi {
	private final TRetEnviNFe				ret;
	private final TRetEnviNFe.InfRec		inf;
	private final RetEnviNFeDocument	doc;
	private boolean										sincrono;

	public ERetEnviNFe_3_10(RetEnviNFeDocument doc) {
		this.doc = doc;
		this.ret = doc.getRetEnviNFe();
		// inf may be null when the reply carries no infRec element; getNumrRecibo and
		// getTempoMedioSeg check for that.
		this.inf = doc.getRetEnviNFe().getInfRec();
		// A protNFe inside the submission reply marks synchronous processing; this flag is not
		// changed afterwards.
		this.sincrono = doc.getRetEnviNFe().getProtNFe() != null;
	}

	@Override
	public Mensagem getCStat() {
		// Builds the message from both cStat and xMotivo, unlike the 4.00 wrappers, which pass
		// only cStat.
		return MensagemBuilder.mensagem( ret.getCStat(), ret.getXMotivo(), MODELO_ME.NFE );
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
		return UF.fromCodigo( ret.getCUF().toString() );
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbiente() {
		return TIPO_AMBIENTE.fromValue( ret.getTpAmb().toString() );
	}

	/**
	 * Matches the first run of 15 digits in the text it is applied to; getNumrRecibo applies it
	 * only to the part of xMotivo from the "[nRec:" tag onward.
	 */
	private Pattern PATTERN = Pattern.compile("([0-9]{15})");

	@Override
	public Long getNumrRecibo() {
		// Without an nRec in infRec, a duplicate rejection can still carry the receipt number in
		// xMotivo. For example, xMotivo "... [nRec:123456789012345]" yields 123456789012345. Every
		// other case returns null.
		if (inf != null && inf.getNRec() != null)
			return Long.parseLong( inf.getNRec() );
		else if (getCStat().isRejeicaoDuplicidade()) {
			String xMotivo = getXMotivo();
			if (xMotivo.contains("[nRec:")) {
				// Searching only from the tag onward keeps an earlier 15-digit run in the text
				// from matching.
				Matcher matcher = PATTERN.matcher(xMotivo.substring(xMotivo.indexOf("[nRec:")));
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
		// Returns 0, not null, when infRec or tMed is absent; a non-numeric tMed throws
		// NumberFormatException.
		if (inf != null && inf.getTMed() != null)
			return Integer.parseInt( inf.getTMed() );
		else
			return 0;
	}

        @Override
	public Date getDhRecebimento() {
            return Data.asDate( ret.getDhRecbto() );
	}

        @Override
	public String getTimeZoneDhRecebimento() {
            return Timezone.getTimezone( ret.getDhRecbto() );
	}

	/**
	 * Mensagem eletronica acompanhada do retornao sincrono
	 */
	@Override
	public boolean isSincrono() {
		return sincrono;
	}

	@Override
	public Prot getProt() {
		// getProtNFe is non-null here because sincrono was set from the same check.
		if (sincrono)
			return new EProtNFe_3_10( ret.getProtNFe().getInfProt() );
		else
			return null;
	}

	@Override
	public RetConsReci getRetConsReci() {
		if (!sincrono)
			return null;
		else {
			// Local alias to this object; it shadows the ret field inside the anonymous class.
			final ERetEnviNFe_3_10 ret = this;
			RetConsReci retCon = new RetConsReci() {

				@Override
				public XmlObject getXmlObject() {
					// Returns the submission document itself, since this adapter stands in for a
					// receipt-query reply.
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
					// A one-element list holding the synchronous protocol.
					return Arrays.asList( ERetEnviNFe_3_10.this.getProt() );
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

	}

}
