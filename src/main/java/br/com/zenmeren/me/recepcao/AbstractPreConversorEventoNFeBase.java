package br.com.zenmeren.me.recepcao;

/**
 * Classe abstrata base para os pre conversores basicos para o evento de cancelamento que funcionam para todos
 * modelos (SVC,normal,contingencia off)
 */
abstract public class AbstractPreConversorEventoNFeBase extends AbstractPreConversorEventoBase
{
}
