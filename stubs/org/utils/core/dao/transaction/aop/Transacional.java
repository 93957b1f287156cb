/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): marca um metodo
 * transacional. Sem aspecto aqui: cada escrita do DaoServiceImpl abre e confirma a propria transacao
 * quando nenhuma esta ativa.
 */
package org.utils.core.dao.transaction.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Transacional {
}
