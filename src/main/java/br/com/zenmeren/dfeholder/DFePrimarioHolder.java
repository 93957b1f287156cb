package br.com.zenmeren.dfeholder;

/**
 * Documento fiscal eletronico primario, isto e, o proprio documento autorizado e nao um evento dele; so ele
 * tem um xml de cancelamento a entregar.
 */
public interface DFePrimarioHolder extends DFeHolder {
}
