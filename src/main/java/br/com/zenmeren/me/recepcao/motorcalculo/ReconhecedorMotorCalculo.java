/*
 * Single shared recognizer for names made of motor-calculo, then any characters, then .json.
 * ConversorMotorCalculo delegates both its recognition and its entry-pattern recognizer to the
 * instance returned by reconhecedor().
 */
package br.com.zenmeren.me.recepcao.motorcalculo;

import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public final class ReconhecedorMotorCalculo extends ReconhecedorDeDocumento {
	
    public static final String PATTERN_MOTOR_CALCULO = "motor-calculo.*\\.json";

    private static final ReconhecedorMotorCalculo RECONHECEDOR_MOTOR_CALCULO = 
    		new ReconhecedorMotorCalculo(PATTERN_MOTOR_CALCULO);

	private ReconhecedorMotorCalculo(String pattern) {
		super(pattern);
	}
	
    public static ReconhecedorMotorCalculo reconhecedor() {
        return RECONHECEDOR_MOTOR_CALCULO;
    }

}
