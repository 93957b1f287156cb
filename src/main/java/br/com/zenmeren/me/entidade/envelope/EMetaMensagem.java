/*
 * Metadata for a message: name, model, delivery type, creation time, unit, origin id, order and
 * document numbers, and flags for contingency, event saving and printing. clone is shallow, so the
 * copy shares the same Date and UCpfCnpj objects. equals and hashCode use only nine fields, so two
 * instances that differ only in modelo, salvarProcEvento, acionadaContingenciaIncremental,
 * idContingenciaIncremental, falhaComunicacaoDetectada or imprimirDanfceCancelada are equal and
 * hash alike.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.util.ConstantesME;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.Date;

public class EMetaMensagem implements Cloneable{
	
	private String nome;
	
	private MODELO_ME modelo;
	
	private ConstantesME.ENTREGA tipoEntrega;
	
	/**
	 * Set to the construction time. Because it takes part in equals and hashCode, two instances
	 * created in different milliseconds are unequal even when every other field matches, unless
	 * setDataCriacao aligns them.
	 */
	private Date dataCriacao = new Date();
	
	private UCpfCnpj unidade;
	
	private String idOrigem;
	
	private boolean entregarLoteEImpressaoJuntos;
	
	private boolean contingenciaAutomaticaAtiva;
	
	private boolean salvarProcEvento;
	
	private String numeroPedido;
	
	private String numeroDocumento;
	
	private boolean acionadaContingenciaIncremental;
	
	private String idContingenciaIncremental;
	
	private boolean falhaComunicacaoDetectada;
	
	private boolean imprimirDanfceCancelada;

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public MODELO_ME getModelo() {
		return modelo;
	}

	public void setModelo(MODELO_ME modelo) {
		this.modelo = modelo;
	}

	public ConstantesME.ENTREGA getTipoEntrega() {
		return tipoEntrega;
	}

	public void setTipoEntrega(ConstantesME.ENTREGA tipoEntrega) {
		this.tipoEntrega = tipoEntrega;
	}

	public Date getDataCriacao() {
		return dataCriacao;
	}

	/**
	 * The Date is stored, not copied, and clone shares it too. Mutating it changes the hashCode of
	 * every holder, which breaks lookups if such an instance sits in a hash-based collection.
	 */
	public void setDataCriacao(Date dataCriacao) {
		this.dataCriacao = dataCriacao;
	}

	public UCpfCnpj getUnidade() {
		return unidade;
	}

	public void setUnidade(UCpfCnpj unidade) {
		this.unidade = unidade;
	}

	public String getIdOrigem() {
		return idOrigem;
	}

	public void setIdOrigem(String idOrigem) {
		this.idOrigem = idOrigem;
	}

	public boolean isContingenciaAutomaticaAtiva() {
		return contingenciaAutomaticaAtiva;
	}

	public void setContingenciaAutomaticaAtiva(boolean contingenciaAutomaticaAtiva) {
		this.contingenciaAutomaticaAtiva = contingenciaAutomaticaAtiva;
	}

	public boolean isSalvarProcEvento() {
		return salvarProcEvento;
	}

	public void setSalvarProcEvento(boolean salvarProcEvento) {
		this.salvarProcEvento = salvarProcEvento;
	}
	
	@Override
	public EMetaMensagem clone() {
		try {
			// Object.clone copies each field by value: booleans and strings behave as independent,
			// but dataCriacao and unidade refer to the same objects as in the original.
			return (EMetaMensagem) super.clone();
		} catch (CloneNotSupportedException e) {
			// Not reached while the class implements Cloneable; the wrap lets clone declare no
			// checked exception.
			throw new RuntimeException("EMetaMensagem não pode ser clonada", e);
		}
	}

	public boolean isEntregarLoteEImpressaoJuntos() {
		return entregarLoteEImpressaoJuntos;
	}

	public void setEntregarLoteEImpressaoJuntos(boolean entregarLoteEImpressaoJuntos) {
		this.entregarLoteEImpressaoJuntos = entregarLoteEImpressaoJuntos;
	}

	public String getNumeroPedido() {
		return numeroPedido;
	}

	public void setNumeroPedido(String numeroPedido) {
		this.numeroPedido = numeroPedido;
	}

	public String getNumeroDocumento() {
		return numeroDocumento;
	}

	public void setNumeroDocumento(String numeroDocumento) {
		this.numeroDocumento = numeroDocumento;
	}

	public boolean isAcionadaContingenciaIncremental() {
		return acionadaContingenciaIncremental;
	}

	public void setAcionadaContingenciaIncremental(boolean acionadaContingenciaIncremental) {
		this.acionadaContingenciaIncremental = acionadaContingenciaIncremental;
	}

	public String getIdContingenciaIncremental() {
		return idContingenciaIncremental;
	}

	public void setIdContingenciaIncremental(String idContingenciaIncremental) {
		this.idContingenciaIncremental = idContingenciaIncremental;
	}

	public boolean isFalhaComunicacaoDetectada() {
		return falhaComunicacaoDetectada;
	}

	public void setFalhaComunicacaoDetectada(boolean falhaComunicacaoDetectada) {
		this.falhaComunicacaoDetectada = falhaComunicacaoDetectada;
	}

	public boolean isImprimirDanfceCancelada() {
		return imprimirDanfceCancelada;
	}

	public void setImprimirDanfceCancelada(boolean imprimirDanfceCancelada) {
		this.imprimirDanfceCancelada = imprimirDanfceCancelada;
	}

	@Override
	public int hashCode() {
		// Uses the common 31-multiplier scheme. Booleans add 1231 for true and 1237 for false, and
		// nulls add 0. For example, with contingenciaAutomaticaAtiva false the first step gives
		// 31*1+1237 = 1268, and a null dataCriacao then gives 31*1268+0 = 39308. Each field hashed
		// here is also compared in equals, which keeps equal objects with equal hashes, so a new
		// field must go into both methods or neither.
		final int prime = 31;
		int result = 1;
		result = prime * result + (contingenciaAutomaticaAtiva ? 1231 : 1237);
		result = prime * result + ((dataCriacao == null) ? 0 : dataCriacao.hashCode());
		result = prime * result + (entregarLoteEImpressaoJuntos ? 1231 : 1237);
		result = prime * result + ((idOrigem == null) ? 0 : idOrigem.hashCode());
		result = prime * result + ((nome == null) ? 0 : nome.hashCode());
		result = prime * result + ((numeroPedido == null) ? 0 : numeroPedido.hashCode());
		result = prime * result + ((tipoEntrega == null) ? 0 : tipoEntrega.hashCode());
		result = prime * result + ((unidade == null) ? 0 : unidade.hashCode());
		result = prime * result + ((numeroDocumento == null) ? 0 : numeroDocumento.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
		// EMetaMensagem, and equality stays symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}
		EMetaMensagem other = (EMetaMensagem) obj;
		if (contingenciaAutomaticaAtiva != other.contingenciaAutomaticaAtiva) {
			return false;
		}
		// Two null dates count as equal, while a null on only one side makes the objects unequal;
		// the same pattern repeats for each reference field below.
		if (dataCriacao == null) {
			if (other.dataCriacao != null) {
				return false;
			}
		} else if (!dataCriacao.equals(other.dataCriacao)) {
			return false;
		}
		if (entregarLoteEImpressaoJuntos != other.entregarLoteEImpressaoJuntos) {
			return false;
		}
		if (idOrigem == null) {
			if (other.idOrigem != null) {
				return false;
			}
		} else if (!idOrigem.equals(other.idOrigem)) {
			return false;
		}
		if (nome == null) {
			if (other.nome != null) {
				return false;
			}
		} else if (!nome.equals(other.nome)) {
			return false;
		}
		if (numeroPedido == null) {
			if (other.numeroPedido != null) {
				return false;
			}
		} else if (!numeroPedido.equals(other.numeroPedido)) {
			return false;
		}
		if (numeroDocumento == null) {
			if (other.numeroDocumento != null) {
				return false;
			}
		} else if (!numeroDocumento.equals(other.numeroDocumento)) {
			return false;
		}
		// Enum constants are singletons, so an identity check is enough and also covers null on
		// either side.
		if (tipoEntrega != other.tipoEntrega) {
			return false;
		}
		// Delegates to UCpfCnpj.equals, matching the use of unidade.hashCode in hashCode above.
		if (unidade == null) {
			if (other.unidade != null) {
				return false;
			}
		} else if (!unidade.equals(other.unidade)) {
			return false;
		}
		return true;
	}
}
