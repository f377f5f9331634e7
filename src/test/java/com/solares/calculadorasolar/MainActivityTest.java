/*
 * Drives the launcher as a user would: abrir opens MainActivity and types a base case of 500 kWh,
 * R$ 0.80 and twelve monthly readings. Each test then changes only the fields it is about. The
 * calcular helper clicks the button, takes the intent the click started and opens
 * ResultadoActivity with that same intent, so the result screen receives the real extra.
 * Assertions compare whole formatted lines, so they also pin down the string resources. Errors are
 * checked through the toast and through the absence of a started activity.
 */
package com.solares.calculadorasolar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.solares.calculadorasolar.activity.MainActivity;
import com.solares.calculadorasolar.activity.ResultadoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Each job through the launcher screen, as a user types and clicks, up to the result screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity tela;

    @Before
    public void abrir() {
        // setup runs the activity through onCreate, so the layout exists before any field is typed
        // into.
        tela = Robolectric.buildActivity(MainActivity.class).setup().get();
        digitar(R.id.consumo, "500");
        digitar(R.id.tarifa, "0.80");
        digitar(R.id.consumo_minimo, "100");
        digitar(R.id.irradiacoes, "5800 5900 5300 4900 4300 4000 4200 4900 5100 5500 5800 5900");
        digitar(R.id.temperaturas, "27 27 26 24 21 20 20 21 23 25 26 27");
    }

    private void digitar(int id, String texto) {
        ((EditText) tela.findViewById(id)).setText(texto);
    }

    private ResultadoActivity calcular() {
        tela.findViewById(R.id.calcular).performClick();
        Intent intent = shadowOf(tela).getNextStartedActivity();
        // Fails the test at once if the click opened any other screen.
        assertEquals(ResultadoActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ResultadoActivity.class, intent).setup().get();
    }

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    @Test
    public void consumoEmKWhEscolhePainelEInversor() {
        ResultadoActivity resultado = calcular();
        // Every figure depends on the panel and inverter files, so changing a row in them changes
        // these expected lines.
        assertEquals("Painel: SP-275P (11 unidades)", texto(resultado, R.id.painel));
        assertEquals("Inversor: IV-3000 (1 unidades)", texto(resultado, R.id.inversor));
        assertEquals("Potência do sistema: 3025 W", texto(resultado, R.id.potencia_sistema));
        assertEquals("Geração anual: 4731 kWh/ano", texto(resultado, R.id.geracao_anual));
        assertEquals("Custo dos equipamentos: R$ 9760.00", texto(resultado, R.id.custo_total));
        assertEquals("Investimento: R$ 15159.23", texto(resultado, R.id.investimento));
        assertEquals("Economia mensal: R$ 450.87/mês", texto(resultado, R.id.economia_mensal));
        assertEquals("VPL: R$ 93774.43", texto(resultado, R.id.vpl));
        assertEquals("Taxa de retorno: 60.86%", texto(resultado, R.id.taxa_retorno));
        assertEquals("Payback: ano 3", texto(resultado, R.id.ano_payback));
        assertEquals("Gasto em 25 anos por kWh gerado: R$ 0.3318/kWh", texto(resultado, R.id.payback_anos));
    }

    @Test
    public void valorDaContaEmReais() {
        // R$ 400 com tributos são R$ 265.82 sem eles; a R$ 0.80/kWh, 332 kWh: 232 acima do mínimo pedem 1885 W
        digitar(R.id.consumo, "400");
        // Clicking toggles the box from unchecked to checked, switching the consumo field to a
        // bill value.
        tela.findViewById(R.id.entrada_por_valor).performClick();
        ResultadoActivity resultado = calcular();
        assertEquals("Painel: LN-550H (3 unidades)", texto(resultado, R.id.painel));
        assertEquals("Potência do sistema: 1650 W", texto(resultado, R.id.potencia_sistema));
    }

    @Test
    public void painelEInversorEscolhidos() {
        // The indices are rows in the panel and inverter files: 1 is SP-330M and 2 is VN-5000.
        digitar(R.id.indice_painel, "1");
        digitar(R.id.indice_inversor, "2");
        ResultadoActivity resultado = calcular();
        assertEquals("Painel: SP-330M (9 unidades)", texto(resultado, R.id.painel));
        assertEquals("Inversor: VN-5000 (1 unidades)", texto(resultado, R.id.inversor));
    }

    @Test
    public void areaDisponivelDefineQuantosPaineis() {
        // 20 m² com painéis de 1.94 m²
        digitar(R.id.valor_forcado, "20");
        // 20 / 1.94 ≈ 10.3, so ten panels fit in the area.
        assertEquals("Painel: SP-330M (10 unidades)", texto(calcular(), R.id.painel));
    }

    @Test
    public void campoVazioOuListaCurtaMostraAvisoENaoAbreNada() {
        digitar(R.id.tarifa, "");
        tela.findViewById(R.id.calcular).performClick();
        assertEquals("Informe um número", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity consumes the intent it returns, so null here means this click
        // started nothing.
        assertNull(shadowOf(tela).getNextStartedActivity());

        // Clears the first toast, so the next check cannot pass on the old message.
        ShadowToast.reset();
        digitar(R.id.tarifa, "0.80");
        // Three readings parse fine in MainActivity, so the test expects the calculation itself to
        // reject a list shorter than twelve months with the same toast.
        digitar(R.id.irradiacoes, "5800 5900 5300");
        tela.findViewById(R.id.calcular).performClick();
        assertEquals("Informe um número", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tela).getNextStartedActivity());
    }
}
