package br.com.zenmeren.me.recepcao;

/**
 * Classe abstrata base para os pre conversores basicos para o evento de cancelamento que funcionam para CTe
 */
abstract public class AbstractPreConversorEventoCTeBase extends AbstractPreConversorEventoBase
{
}
