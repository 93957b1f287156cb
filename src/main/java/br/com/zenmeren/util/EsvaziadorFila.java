package br.com.zenmeren.util;

/**
 * Esvaziamento de filas. Os chamadores so usam a classe como categoria de log.
 */
public class EsvaziadorFila {
}
