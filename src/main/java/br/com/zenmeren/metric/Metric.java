package br.com.zenmeren.metric;

import br.com.zenmeren.metric.categoria.Categoria;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marca um metodo cuja execucao e medida (tempo e contagem) com o nome e a categoria dados.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Metric {

	/** Nome da metrica; vazio e o nome do metodo. */
	String nome() default "";

	/** Categoria da metrica; sem categoria, so o nome. */
	Categoria[] categoria() default {};
}
