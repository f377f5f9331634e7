/*
 * Shows the outcome of one calculation: onCreate takes the CalculoSolar sent as a serializable
 * intent extra and writes each result into its TextView through mostrar. The layout is set before
 * any lookup, because findViewById finds nothing until then. For panel and inverter, entries 0 and
 * 5 of the data arrays are shown; the tests render them as model and unit count, for example
 * "Painel: SP-275P (11 unidades)".
 */
package com.solares.calculadorasolar.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.solares.calculadorasolar.R;

import solar.calc.CalculoSolar;

public class ResultadoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resultado);
        // The key has to match the sender's key character for character, or no extra is found.
        CalculoSolar calculo = (CalculoSolar) getIntent().getSerializableExtra("com.solares.com.solares.calculadorasolar.EXTRA_CALCULADORAON");
        mostrar(R.id.painel, R.string.painel, calculo.dadosPainel[0], calculo.dadosPainel[5]);
        mostrar(R.id.inversor, R.string.inversor, calculo.dadosInversor[0], calculo.dadosInversor[5]);
        mostrar(R.id.potencia_sistema, R.string.potencia_sistema, calculo.potenciaSistema);
        mostrar(R.id.geracao_anual, R.string.geracao_anual, calculo.geracaoAnual);
        mostrar(R.id.custo_total, R.string.custo_total, calculo.custoTotal);
        mostrar(R.id.investimento, R.string.investimento, calculo.investimento);
        mostrar(R.id.economia_mensal, R.string.economia_mensal, calculo.economiaMensal);
        mostrar(R.id.vpl, R.string.vpl, calculo.vpl);
        mostrar(R.id.taxa_retorno, R.string.taxa_retorno, calculo.taxaRetorno);
        mostrar(R.id.ano_payback, R.string.ano_payback, calculo.anoPayback);
        mostrar(R.id.payback_anos, R.string.payback_anos, calculo.paybackAnos);
    }

    /**
     * Each value fills the placeholders of a format string resource in order, so the resource
     * decides decimals and units, for example "R$ 9760.00".
     */
    private void mostrar(int id, int formato, Object... valores) {
        ((TextView) findViewById(id)).setText(getString(formato, valores));
    }
}
