/*
 * Serves configuration lookups by passing each call to the matching static MTPConfig accessor: the
 * default instance, the one for a CNPJ, or that one with the hierarquica flag passed through.
 */
package br.com.zenmeren.me.util;

import br.com.zenmeren.nfe.ConfigFactory;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.util.UCpfCnpj;

public class PerifericoConfigFactory implements ConfigFactory<UCpfCnpj>
{
    public KeyedConfigAmbiente getInstance()
    {
        return MTPConfig.getInstancePadrao();
    }

    @Override
    public KeyedConfigAmbiente getInstance(UCpfCnpj cnpj)
    {
        return MTPConfig.getInstance(cnpj);
    }

    @Override
    public KeyedConfigAmbiente getInstance(UCpfCnpj cnpj, boolean hierarquica)
    {
        return MTPConfig.getInstance(cnpj, hierarquica);
    }

    /**
     * Always reports no database access.
     */
    public boolean hasDatabaseAccess()
    {
        return false;
    }
}
