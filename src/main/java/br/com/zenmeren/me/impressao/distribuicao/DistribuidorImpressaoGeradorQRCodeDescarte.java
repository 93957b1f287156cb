/*
 * QR code distributor fixed in discard mode: missing QR codes are still generated, and then only a
 * print response is enqueued.
 */
package br.com.zenmeren.me.impressao.distribuicao;

public class DistribuidorImpressaoGeradorQRCodeDescarte extends DistribuidorImpressaoGeradorQRCode {

    private static final long serialVersionUID = -2142222448753323747L;

    /**
     * Inicia o objeto descartando sua impressão.
     */
    public DistribuidorImpressaoGeradorQRCodeDescarte() {
        super(true);
    }

}
