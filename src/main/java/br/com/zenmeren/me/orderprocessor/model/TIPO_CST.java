/*
 * Maps each CST or CSOSN code string, two-digit and three-digit respectively, to the
 * IDeterminadorICMSFromCST implementation that handles it. Each constant builds its own
 * determinador instance when the enum is initialised. Several codes reuse one implementation
 * class, so they behave alike while holding distinct objects. getTipoCst turns a code read from
 * input into its constant.
 */
package br.com.zenmeren.me.orderprocessor.model;

import br.com.zenmeren.me.orderprocessor.complementadores.IDeterminadorICMSFromCST;
import br.com.zenmeren.me.orderprocessor.complementadores.impl.DeterminadorICMSFromCST00;
import br.com.zenmeren.me.orderprocessor.complementadores.impl.DeterminadorICMSFromCST10;
import br.com.zenmeren.me.orderprocessor.complementadores.impl.DeterminadorICMSFromCST20;
import br.com.zenmeren.me.orderprocessor.complementadores.impl.DeterminadorICMSFromCST30;
import br.com.zenmeren.me.orderprocessor.complementadores.impl.DeterminadorICMSFromCST40;
import br.com.zenmeren.me.orderprocessor.complementadores.impl.DeterminadorICMSFromCST51;
import br.com.zenmeren.me.orderprocessor.complementadores.impl.DeterminadorICMSFromCST60;
import br.com.zenmeren.me.orderprocessor.complementadores.impl.DeterminadorICMSFromCST70;
import br.com.zenmeren.me.orderprocessor.complementadores.impl.DeterminadorICMSFromCST90;
import br.com.zenmeren.me.orderprocessor.complementadores.impl.DeterminadorICMSSNFromCSOSN101;
import br.com.zenmeren.me.orderprocessor.complementadores.impl.DeterminadorICMSSNFromCSOSN102;
import br.com.zenmeren.me.orderprocessor.complementadores.impl.DeterminadorICMSSNFromCSOSN201;
import br.com.zenmeren.me.orderprocessor.complementadores.impl.DeterminadorICMSSNFromCSOSN202;
import br.com.zenmeren.me.orderprocessor.complementadores.impl.DeterminadorICMSSNFromCSOSN500;
import br.com.zenmeren.me.orderprocessor.complementadores.impl.DeterminadorICMSSNFromCSOSN900;

public enum TIPO_CST {
	CST_00("00",new DeterminadorICMSFromCST00()),

	CST_10("10",new DeterminadorICMSFromCST10()),

	CST_20("20",new DeterminadorICMSFromCST20()),
	CST_30("30",new DeterminadorICMSFromCST30()),

	CST_40("40",new DeterminadorICMSFromCST40()), 
	/**
	 * 41 and 50 are handled by the same class as 40.
	 */
	CST_41("41",new DeterminadorICMSFromCST40()), 
	CST_50("50",new DeterminadorICMSFromCST40()), 

	CST_51("51",new DeterminadorICMSFromCST51()),

	CST_60("60",new DeterminadorICMSFromCST60()), 

	CST_70("70",new DeterminadorICMSFromCST70()), 

	CST_90("90",new DeterminadorICMSFromCST90()),

	CSOSN_101("101",new DeterminadorICMSSNFromCSOSN101()),
	CSOSN_102("102",new DeterminadorICMSSNFromCSOSN102()),
	/**
	 * 103, 300 and 400 reuse the 102 implementation.
	 */
	CSOSN_103("103",new DeterminadorICMSSNFromCSOSN102()),
	CSOSN_300("300",new DeterminadorICMSSNFromCSOSN102()),
	CSOSN_400("400",new DeterminadorICMSSNFromCSOSN102()),

	CSOSN_201("201",new DeterminadorICMSSNFromCSOSN201()),
	CSOSN_202("202",new DeterminadorICMSSNFromCSOSN202()),
	/**
	 * 203 reuses the 202 implementation.
	 */
	CSOSN_203("203",new DeterminadorICMSSNFromCSOSN202()),

	CSOSN_500("500",new DeterminadorICMSSNFromCSOSN500()),

	CSOSN_900("900",new DeterminadorICMSSNFromCSOSN900())
	;

	private final IDeterminadorICMSFromCST tipoIcms;
	/**
	 * The code string that getTipoCst matches against; two-digit and three-digit codes never
	 * collide.
	 */
	private final String cst;

	private TIPO_CST(String cst, IDeterminadorICMSFromCST tipoIcms){
		this.tipoIcms = tipoIcms;
		this.cst = cst;
	}

	public IDeterminadorICMSFromCST getTipoIcms() {
		return tipoIcms;
	}

	public String getCst() {
		return cst;
	}

	/**
	 * Linear scan with exact String equality: "00" gives CST_00, but "0", " 00" or an unknown code
	 * give null. A null cstCod also gives null, because equals(null) is false.
	 */
	public static TIPO_CST getTipoCst(String cstCod) {
		for(TIPO_CST tipo: values()) {
			if (tipo.getCst().equals(cstCod))
				return tipo;
		}
		return null;
	}

}
