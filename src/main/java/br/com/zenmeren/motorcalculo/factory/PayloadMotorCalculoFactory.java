/*
 * Deserializes a JSON payload string into a PayloadMotorCalculoDto with a new Jackson ObjectMapper
 * on each call; malformed or mismatched JSON surfaces as IOException.
 */
package br.com.zenmeren.motorcalculo.factory;

import br.com.zenmeren.dto.motorcalculo.PayloadMotorCalculoDto;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class PayloadMotorCalculoFactory {
	
	private PayloadMotorCalculoFactory() {
		//Construtor privado
	}
		
	public static PayloadMotorCalculoDto build(String payload) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
	    return mapper.readValue(payload, PayloadMotorCalculoDto.class);
	}

}
