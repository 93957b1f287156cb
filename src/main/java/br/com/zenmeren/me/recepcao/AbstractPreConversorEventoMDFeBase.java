package br.com.zenmeren.me.recepcao;

/**
 * Classe abstrata base para os pre conversores basicos para o evento de cancelamento que funcionam para
 * MDFE
 */
abstract public class AbstractPreConversorEventoMDFeBase extends AbstractPreConversorEventoBase
{
}
