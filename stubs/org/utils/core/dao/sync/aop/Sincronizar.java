/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): marca um metodo cujo
 * efeito e sincronizar entidades com o banco. Sem aspecto aqui (nenhum weaving no build).
 */
package org.utils.core.dao.sync.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Sincronizar {
}
