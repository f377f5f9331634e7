/*
 * Checks the calculation rules against the real panel and inverter files under Robolectric, which
 * supplies the Context those files are read through. The calculo helper builds a shared starting
 * case of 500 kWh at R$ 0.80 with a 100 kWh minimum, and twelve monthly readings placed at indices
 * 1 to 12. Each test then fixes only the required power or a forced field. It then calls
 * buscarPainel or calcular directly, without the launcher screen.
 */
package com.solares.calculadorasolar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solares.calculadorasolar.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solar.calc.CalculoSolar;

/** The rules that the calculation rests on, through the real panel and inverter files. */
@RunWith(RobolectricTestRunner.class)
public class CalculoSolarTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static CalculoSolar calculo(double potenciaNecessaria) {
        CalculoSolar calculo = new CalculoSolar();
        // Both consumption fields are set, because these tests skip the launcher and fill the
        // object by hand.
        calculo.consumoInformado = calculo.consumoMensal = 500;
        calculo.tarifa = 0.80;
        calculo.consumoMinimo = 100;
        calculo.irradiacoesMensais = " 5800 5900 5300 4900 4300 4000 4200 4900 5100 5500 5800 5900".split(" ");
        calculo.temperaturasMensais = " 27 27 26 24 21 20 20 21 23 25 26 27".split(" ");
        calculo.potenciaNecessaria = potenciaNecessaria;
        return calculo;
    }

    @Test
    public void tributosSaoRemovidosEAdicionadosComTetoDe50() {
        // The numbers show removal as subtracting a 5% term and scaling by 0.699525: 100 minus 5
        // gives 95, and 95 × 0.699525 = 66.454875.
        assertEquals(66.454875, CalculoSolar.removerTributos(100), 1e-9);
        assertEquals(100, CalculoSolar.adicionarTributos(66.454875), 1e-9);
        // Above the cap the 5% term stays at 50 both ways
        assertEquals(1950 * 0.699525, CalculoSolar.removerTributos(2000), 1e-9);
        assertEquals(2000, CalculoSolar.adicionarTributos(1950 * 0.699525), 1e-9);
    }

    @Test
    public void potenciaNecessariaDescontaOConsumoMinimo() {
        CalculoSolar calculo = calculo(0);
        // 300 minus the 100 kWh minimum leaves 200 kWh to cover at irradiation 5.
        assertEquals(1666.667, calculo.potenciaNecessaria(300, 5), 1e-3);
        // 80 is under the minimum, so no power is needed.
        assertEquals(0, calculo.potenciaNecessaria(80, 5), 0);
    }

    @Test
    public void quantidadeDePaineisPelaPotenciaOuPelaArea() {
        CalculoSolar calculo = calculo(1666);
        // A false return means the row exists. 4 × 410 W = 1640 W, which stays below 1666, and 4 ×
        // 780 gives 3120.
        assertFalse(calculo.buscarPainel(ctx, 2)); // LN-410M: 410 W, 1.99 m², R$ 780
        assertEquals("4", calculo.dadosPainel[5]);
        assertEquals(3120.0, Double.parseDouble(calculo.dadosPainel[6]), 1e-9);
        assertEquals(1640, calculo.potenciaSistema, 0);

        calculo = calculo(100);
        calculo.buscarPainel(ctx, 2);
        // 100 W is far below one 410 W panel, yet one unit is still counted.
        assertEquals("1", calculo.dadosPainel[5]);

        calculo = calculo(1666);
        calculo.valorForcado = 10;
        calculo.buscarPainel(ctx, 2);
        // 10 m² / 1.99 m² ≈ 5.03, so five panels fit.
        assertEquals("5", calculo.dadosPainel[5]);

        assertTrue(calculo.buscarPainel(ctx, 4)); // past the last row
    }

    @Test
    public void inversorMaisBaratoOuOEscolhido() {
        // 36 x 550 W = 19800 W, inverters sized for 15840 W
        CalculoSolar calculo = calculo(20000);
        calculo.buscarPainel(ctx, 3);
        assertArrayEquals(new String[] {"VN-8000", "2"}, new String[] {calculo.dadosInversor[0], calculo.dadosInversor[5]});

        calculo = calculo(20000);
        calculo.indiceInversor = 0;
        calculo.buscarPainel(ctx, 3);
        assertArrayEquals(new String[] {"IV-1500", "11"}, new String[] {calculo.dadosInversor[0], calculo.dadosInversor[5]});
        // 15840 / 1500 = 10.56 rounds up to 11 units, and 25300 / 11 = 2300 each.
        assertEquals(25300.0, Double.parseDouble(calculo.dadosInversor[6]), 1e-9);
    }

    @Test
    public void calcularFicaComOPainelDeMaiorVpl() {
        CalculoSolar escolhido = calculo(0);
        // calcular needs a real Activity, so one is built; calcular also fills potenciaNecessaria,
        // which the loop below reuses.
        escolhido.calcular(Robolectric.buildActivity(MainActivity.class).setup().get());

        double maior = Double.NEGATIVE_INFINITY;
        CalculoSolar painel = calculo(escolhido.potenciaNecessaria);
        // Walks the rows from 0 until buscarPainel returns true past the last one, keeping the
        // largest VPL seen.
        for (int i = 0; !painel.buscarPainel(ctx, i); i++) {
            maior = Math.max(maior, painel.vpl);
        }
        assertEquals(maior, escolhido.vpl, 1e-9);
        assertEquals("SP-275P", escolhido.dadosPainel[0]);
    }
}
