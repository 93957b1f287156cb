/*
 * Adapts a version 3.00 reply to a batch submission to the RetEnvi interface, reading values from
 * the wrapped XMLBeans document on each call. The constructor caches the root element and its
 * optional receipt block. It marks the reply synchronous when the reply already carries a
 * protocol. In that case getProt and getRetConsReci expose that protocol and the same document as
 * a receipt-query result. Otherwise both return null and the receipt number is what the caller has
 * to work with.
 */
package br.com.zenmeren.nfe3.entidade.xbean;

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
import br.inf.portalfiscal.nfe3_00.RetEnviNFeDocument;
import br.inf.portalfiscal.nfe3_00.TRetEnviNFe;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

public class ERetEnviNFe_3_00 implements RetEnvi {
	private final RetEnviNFeDocument doc;
	private final TRetEnviNFe ret;
	/**
	 * Null when the reply has no receipt block; the two receipt getters check it first.
	 */
	private final TRetEnviNFe.InfRec inf;
	private boolean sincrono;
	
	public ERetEnviNFe_3_00(RetEnviNFeDocument doc) {
		this.doc = doc;
		this.ret = doc.getRetEnviNFe();
		this.inf = doc.getRetEnviNFe().getInfRec();
		// Fixed at construction: a protNFe element present means the result came back in this same
		// reply.
		this.sincrono = doc.getRetEnviNFe().getProtNFe() != null;
	}

	@Override public Mensagem getCStat() {
		return MensagemBuilder.mensagem(ret.getCStat(), MODELO_ME.NFE);
	}

	@Override public String getVersaoAplicativoSefaz() {
		return ret.getVerAplic();
	}

	@Override public String getVersaoSchema() {
		return ret.getVersao();
	}

	@Override public String getXMotivo() {
		return ret.getXMotivo();
	}

	@Override public UF getUf() {
		return UF.fromCodigo(ret.getCUF().intValue());
	}

	@Override public TIPO_AMBIENTE getTipoAmbiente() {
		return TIPO_AMBIENTE.fromValue(ret.getTpAmb().intValue());
	}

	@Override public Long getNumrRecibo() {
		if(inf == null)
			return null;
		// Throws NumberFormatException when nRec is not a decimal number.
		return Long.parseLong(inf.getNRec());
	}

	@Override public Integer getTempoMedioSeg() {
		// An absent receipt gives 0, not null, unlike getNumrRecibo.
		if(inf == null)
			return 0;
		return Integer.parseInt(inf.getTMed());
	}

	@Override public Date getDhRecebimento() {
		return Data.parseDataWithTimezone(ret.getDhRecbto());
	}
	
	@Override public String getTimeZoneDhRecebimento() {
		return Timezone.getTimezone(ret.getDhRecbto());
	}
	
	@Override public boolean isSincrono() {
		return sincrono;
	}

	@Override public Prot getProt() {
		if(sincrono)
			return new EProtNFe_3_00(ret.getProtNFe().getInfProt());
		else
			return null;
	}

	@Override public RetConsReci getRetConsReci() {
		if(sincrono) {
			// Inside the anonymous class "this" is the anonymous object, so the outer wrapper is
			// captured here. The alias also shadows the ret field, so "ret" below means this
			// wrapper, not the XML element.
			final ERetEnviNFe_3_00 ret = this;
			RetConsReci retCon = new RetConsReci() {
				@Override public XmlObject getXmlObject() {
					// Returns the whole send-reply document, not a receipt-query document.
					return doc;
				}
				@Override public String getXMotivo() {
					return ret.getXMotivo();
				}
				@Override public String getVersaoAplicativoSefaz() {
					return ret.getVersaoAplicativoSefaz();
				}
				@Override public UF getUf() {
					return ret.getUf();
				}
				@Override public List<Prot> getProtList() {
					// Arrays.asList gives a fixed-size one-element list, so adding to it throws.
					return Arrays.asList(getProt());
				}
				@Override public Long getNumrRecibo() {
					return ret.getNumrRecibo();
				}
				@Override public Mensagem getCStat() {
					return ret.getCStat();
				}
				@Override public TIPO_AMBIENTE getAmbiente() {
					return ret.getTipoAmbiente();
				}
			};
			return retCon;
		} else {
			return null;
		}
	}
}
