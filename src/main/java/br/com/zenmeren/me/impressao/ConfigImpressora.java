/*
 * Describes one printer read from an XML element. Name, tray, copies, paper, listener flag and
 * timeout come from the element's attributes. Brand, communication type, address and logo path are
 * set later through setters. Paper keeps its A4 default when the attribute is absent or unknown,
 * and timeout keeps -1 when its attribute is absent or not parsable. Brand and communication type
 * accept either a constant or a text name that is uppercased before lookup.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.impressao.configuracao.MARCA_IMPRESSORA;
import br.com.zenmeren.impressao.configuracao.TIPO_COMUNICACAO;

import gov.sefaz.util.TIPO_PAPEL;

import javax.print.attribute.standard.MediaSizeName;

import org.apache.commons.lang3.math.NumberUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Configuracao de uma impressora de DANFE
 *
 */
public class ConfigImpressora {

    /**
     * The trailing space is part of the prefix that isPersonalizada checks.
     */
    private static final String INICIO_NOME_IMPRESSORA_PERSONALIZADA = "Personalizada ";
	private String tipo;
	private String nomeImpressora;
	private String bandeja;
	private Integer copias;
	private MARCA_IMPRESSORA marca;
	private TIPO_COMUNICACAO tipoComunicacao;
	private String enderecoComunicacao;
	private String caminhoLogoCliente;
	/**
	 * Never null, because setPapel ignores null; this is why getPapelMediaSizeName can read the
	 * field directly.
	 */
	private TIPO_PAPEL papel = TIPO_PAPEL.A4;
	private Boolean iniciarListener;
	/**
	 * Stays -1 until a parsable timeout attribute or setTimeout replaces it.
	 */
	private Long timeout = -1L;

	public ConfigImpressora() {
	}

	public ConfigImpressora(Element ximp) {
		if (ximp != null) {
			// tipo is lowercased without a null check, so the element must carry a tipo attribute.
			final String tipo = ximp.attributeValue("tipo").toLowerCase();
			setTipo(tipo);
			setNomeImpressora(ximp.attributeValue("nome"));
			final Attribute xbandeja = ximp.attribute("bandeja");
			if (xbandeja != null) {
				setBandeja(xbandeja.getValue());
			}

			final Attribute xcopias = ximp.attribute("copias");
			if (xcopias != null) {
				// A copias value that is not an integer makes Integer.parseInt throw
				// NumberFormatException and stops the constructor.
				setCopias(Integer.parseInt(xcopias.getValue()));
			}

			final Attribute xPapel = ximp.attribute("papel");
			if (xPapel != null) {
				setPapelString(xPapel.getValue());
			}

			final Attribute xIniciarListener = ximp.attribute("iniciarListener");
			if (xIniciarListener != null) {
				// Only the text "true", in any case, gives true; any other text gives false, and
				// with no attribute the field stays null.
				setIniciarListener(Boolean.valueOf(xIniciarListener.getValue()));
			}

			final Attribute xTimeout = ximp.attribute("timeout");
			// A value that isParsable rejects is skipped, which leaves the -1 default in place.
			if (xTimeout != null && NumberUtils.isParsable(xTimeout.getValue())) {
				setTimeout(Long.valueOf(xTimeout.getValue()));
			}
		}
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getNomeImpressora() {
		return nomeImpressora;
	}

	public void setNomeImpressora(String nomeImpressora) {
		this.nomeImpressora = nomeImpressora;
	}

	public String getBandeja() {
		return bandeja;
	}

	public void setBandeja(String bandeja) {
		this.bandeja = bandeja;
	}

	public Integer getCopias() {
		return copias;
	}

	public void setCopias(Integer copias) {
		this.copias = copias;
	}

	public TIPO_PAPEL getPapel() {
		if (papel == null) {
			return TIPO_PAPEL.padrao();
		}

		return papel;
	}

	public void setPapel(TIPO_PAPEL papel) {
		if (papel != null) {
			this.papel = papel;
		}
	}

	public Boolean isIniciarListener() {
		return iniciarListener;
	}

	public void setIniciarListener(Boolean iniciarListener) {
		this.iniciarListener = iniciarListener;
	}

	public Long getTimeout() {
		return timeout;
	}

	public void setTimeout(Long timeout) {
		this.timeout = timeout;
	}

	public MediaSizeName getPapelMediaSizeName() {
		return papel.getMediaSizeName();
	}

	/**
	 * When fromNome returns null for the given name, the current paper is kept, so an unrecognised
	 * name leaves A4 or an earlier choice unchanged.
	 */
	public void setPapelString(String papel) {
		final TIPO_PAPEL atual = getPapel();
		TIPO_PAPEL tipoPapel = TIPO_PAPEL.fromNome(papel);

		if (tipoPapel == null) {
			tipoPapel = atual;
		}

		setPapel(tipoPapel);
	}

	/**
	 * Case-sensitive prefix test: "Personalizada Caixa" matches, but "personalizada Caixa" and
	 * "PersonalizadaCaixa" do not; a null name gives false.
	 */
	public boolean isPersonalizada() {
	    if (nomeImpressora != null && nomeImpressora.startsWith(INICIO_NOME_IMPRESSORA_PERSONALIZADA)) {
	        return true;
	    }
	    return false;
	}

	public MARCA_IMPRESSORA getMarca() {
		return marca;
	}

	public void setMarca(MARCA_IMPRESSORA marca) {
		this.marca = marca;
	}

	/**
	 * The name is uppercased before lookup, so lowercase or mixed-case text finds the same
	 * constant as its uppercase form; a null name throws NullPointerException at toUpperCase.
	 */
	public void setMarca(String nomeMarca) {
		final MARCA_IMPRESSORA marca = MARCA_IMPRESSORA.valueOf(nomeMarca.toUpperCase());

		if (marca == null) {
			throw new IllegalArgumentException("A marca '" + nomeMarca + "' nao eh suportada.");
		}

		this.marca = marca;
	}

	public TIPO_COMUNICACAO getTipoComunicacao() {
		return tipoComunicacao;
	}

	public void setTipoComunicacao(TIPO_COMUNICACAO tipoComunicacao) {
		this.tipoComunicacao = tipoComunicacao;
	}

	/**
	 * Same uppercased lookup as setMarca(String), applied to the communication type.
	 */
	public void setTipoComunicacao(String nomeTipoComunicacao) {
		final TIPO_COMUNICACAO tipoComunicacao = TIPO_COMUNICACAO.valueOf(nomeTipoComunicacao.toUpperCase());

		if (tipoComunicacao == null) {
			throw new IllegalArgumentException("O tipo de comunicacao '" + tipoComunicacao + "' nao eh suportada.");
		}

		this.tipoComunicacao = tipoComunicacao;
	}

	public String getEnderecoComunicacao() {
		return enderecoComunicacao;
	}

	public void setEnderecoComunicacao(String enderecoComunicacao) {
		this.enderecoComunicacao = enderecoComunicacao;
	}

	public String getCaminhoLogoCliente() {
		return caminhoLogoCliente;
	}

	public void setCaminhoLogoCliente(String caminhoLogoCliente) {
		this.caminhoLogoCliente = caminhoLogoCliente;
	}
}
