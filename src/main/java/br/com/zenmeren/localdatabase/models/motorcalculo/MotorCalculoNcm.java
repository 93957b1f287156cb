package br.com.zenmeren.localdatabase.models.motorcalculo;

/**
 * Regra de impostos do motor de calculo para um NCM.
 */
public class MotorCalculoNcm extends MotorCalculoItemNcm {
}
