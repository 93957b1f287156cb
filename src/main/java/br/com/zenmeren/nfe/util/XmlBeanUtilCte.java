/*
 * Converts between the program's TIPO_AMBIENTE and the tpAmb enum that XMLBeans generated for each
 * CT-e schema package, in both directions. A null argument always yields null. Otherwise the value
 * crosses as its code string, so each mapping holds only while both enums use the same codes.
 */
package br.com.zenmeren.nfe.util;

import org.apache.xmlbeans.StringEnumAbstractBase;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;

/**
 * tpAmb dos leiautes do CT-e: o da versao 1.02 (pacote cte) e os das versoes 1.04, 2.00, 3.00 e 4.00.
 */
public final class XmlBeanUtilCte {

	private XmlBeanUtilCte() {
	}

	/**
	 * Takes the common XMLBeans base class, so this one method reads tpAmb from any CT-e version.
	 */
	public static TIPO_AMBIENTE getAmbiente(StringEnumAbstractBase tpAmb) {
		return tpAmb == null ? null : TIPO_AMBIENTE.fromValue(tpAmb.toString());
	}

	/**
	 * Overloads the reader by parameter type; the later versions get suffixed names instead.
	 */
	public static br.inf.portalfiscal.cte.TAmb.Enum getAmbiente(TIPO_AMBIENTE ambiente) {
		return ambiente == null ? null : br.inf.portalfiscal.cte.TAmb.Enum.forString(ambiente.getValueString());
	}

	public static br.inf.portalfiscal.cte1_04.TAmb.Enum getAmbiente104(TIPO_AMBIENTE ambiente) {
		return ambiente == null ? null : br.inf.portalfiscal.cte1_04.TAmb.Enum.forString(ambiente.getValueString());
	}

	public static br.inf.portalfiscal.cte2_00.TAmb.Enum getAmbiente2(TIPO_AMBIENTE ambiente) {
		return ambiente == null ? null : br.inf.portalfiscal.cte2_00.TAmb.Enum.forString(ambiente.getValueString());
	}

	public static br.inf.portalfiscal.cte3_00.TAmb.Enum getAmbiente3(TIPO_AMBIENTE ambiente) {
		return ambiente == null ? null : br.inf.portalfiscal.cte3_00.TAmb.Enum.forString(ambiente.getValueString());
	}

	public static br.inf.portalfiscal.cte4_00.TAmb.Enum getAmbiente4(TIPO_AMBIENTE ambiente) {
		return ambiente == null ? null : br.inf.portalfiscal.cte4_00.TAmb.Enum.forString(ambiente.getValueString());
	}
}
