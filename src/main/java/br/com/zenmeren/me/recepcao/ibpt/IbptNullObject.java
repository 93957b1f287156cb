/*
 * Stands in for a code with no rate data: it keeps the code but reports zero federal, state and
 * municipal rates, so sums gain nothing from it.
 */
package br.com.zenmeren.me.recepcao.ibpt;

class IbptNullObject extends Ibpt {
    private static final double IMPOSTO_VAZIO = 0.0;

    public IbptNullObject(String codigo) {
        setCodigo(codigo);
    }

    @Override
    public double getFederal() {
        return IMPOSTO_VAZIO;
    }

    @Override
    public double getEstadual() {
        return IMPOSTO_VAZIO;
    }

    @Override
    public double getMunicipal() {
        return IMPOSTO_VAZIO;
    }
}
