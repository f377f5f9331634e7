/*
 * Sizes a photovoltaic system for a consumption given either in kWh or as a bill value, estimates
 * its 25-year finances, and then opens ResultadoActivity with this object as an extra. calcular
 * converts the input to monthly kWh, averages the twelve irradiation readings and sizes the needed
 * power. It then drives buscarPainel, which reads the panel and inverter raw CSV resources, picks
 * unit counts and costs, and writes generation, NPV, IRR and payback into the public fields.
 * buscarPainel both reads and overwrites those fields, so potenciaNecessaria and the input arrays
 * must be set before it runs. Its last call decides what the result screen shows.
 */
package solar.calc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.solares.calculadorasolar.R;
import com.solares.calculadorasolar.activity.ResultadoActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;

/**
 * Keeps inputs and results as public fields so the whole object can travel in an Intent through
 * Serializable; every successful buscarPainel call overwrites the result fields.
 */
public class CalculoSolar implements Serializable {
    public double consumoInformado, consumoMensal, consumoMinimo, tarifa, consumoCalculado, potenciaNecessaria, potenciaGerada, potenciaSistema, custoTotal, investimento, geracaoAnual,
            vpl, taxaRetorno, paybackAnos, economiaMensal, mediaIrradiacao;
    /**
     * Read at indexes 1 to 12, one value per month; index 0 is never read.
     */
    public String irradiacoesMensais[];
    /**
     * Indexed like irradiacoesMensais: months 1 to 12, with index 0 never read.
     */
    public String temperaturasMensais[];
    public String dadosPainel[];
    public String dadosInversor[];
    public boolean entradaPorValor;

    /**
     * -1 means no forced value, so the panel count comes from potenciaNecessaria; any other value
     * is divided by column 4 of the panel row.
     */
    public float valorForcado = -1;
    /**
     * -1 makes calcular try every panel row and keep the one with the highest vpl; 0 or more
     * selects that data row directly.
     */
    public int indicePainel = -1;
    /**
     * Index of the inverter data row: 0 keeps the first row without comparing, while -1 or an
     * index past the end keeps the cheapest row.
     */
    public int indiceInversor = -1;
    public int anoPayback;

    public CalculoSolar() {}

    /**
     * Exact inverse of removerTributos, since 0.75 * 0.9327 = 0.699525 and the capped term
     * restores the deduction. Example: 66.45 gives 95, then 95 + min(5, 50) = 100.
     */
    public static double adicionarTributos(double consumoReais) {
        double consumoComTributos = consumoReais / 0.699525;
        return Math.min(0.05 * consumoComTributos / 0.95, 50.0) + consumoComTributos;
    }

    /**
     * Deducts 5%, capped at 50, then scales by 0.75 * 0.9327. Example: 100 gives 95, then 71.25,
     * then about 66.45. The cap applies from 1000 upward.
     */
    public static double removerTributos(double consumoReais) {
        return (consumoReais - Math.min(0.05 * consumoReais, 50.0)) * 0.75 * 0.9327;
    }

    public void calcular(Context ctx) {
        try {
            double consumoCompensavel;
            // Money input becomes kWh by dividing the net value by the tariff. Otherwise the kWh
            // is priced and grossed up, so consumoCalculado always holds a money value.
            if (entradaPorValor) {
                this.consumoMensal = removerTributos(consumoInformado)/tarifa;
                consumoCompensavel = consumoInformado;
            }
            else {
                this.consumoMensal = consumoInformado;
                double consumoEmReais = this.consumoMensal * tarifa;
                consumoCompensavel = adicionarTributos(consumoEmReais);
            }

            this.consumoCalculado = consumoCompensavel;
            double irradiacaoKWhM2;
            double media = 0.0;
            // Starts at 1 because index 0 is not a month; a missing or non-numeric entry throws
            // and lands in the outer catch, which shows the toast.
            for (int i = 1; i <= 12; i++) {
                irradiacaoKWhM2 = Double.parseDouble(irradiacoesMensais[i])/1000.0;
                media += irradiacaoKWhM2;
            }
            media = media / 12.0;
            this.mediaIrradiacao = media;
            // Must run before any buscarPainel call, because the panel count divides this value by
            // the panel power.
            this.potenciaNecessaria = potenciaNecessaria(consumoMensal, mediaIrradiacao);
            //	Escolhe o painel de maior VPL ou o painel selecionado
            double vplMax = 0;
            if (this.indicePainel == -1) {
                int melhorIndice = -1;
                int i = 0;
                // buscarPainel returns false while row i exists and leaves that row's vpl in
                // this.vpl. The first row seeds the maximum, so negative NPVs still compete, and
                // the strict greater-than keeps the earliest row on ties.
                while (!buscarPainel(ctx, i)) {
                    if (i == 0) {
                        vplMax = this.vpl;
                        melhorIndice = i;
                    }
                    if (this.vpl > vplMax) {
                        melhorIndice = i;
                        vplMax = this.vpl;
                    }
                    i++;
                }
                // The scan leaves the fields of the last row read, so the winner is recomputed to
                // make every result field match it.
                buscarPainel(ctx, melhorIndice); // Recalcula com o painel de maior VPL
            }
            else {
                buscarPainel(ctx, this.indicePainel);
            }
            Intent intent = new Intent(ctx, ResultadoActivity.class);
            try {
                // Sempre lança NullPointerException, que é apenas registrada
                throw null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // The whole object is serialized into the Intent, so every result must be set before
            // this line.
            intent.putExtra("com.solares.com.solares.calculadorasolar.EXTRA_CALCULADORAON", this);
            ctx.startActivity(intent);
        }
        catch (Exception e) {
            // Any parse, index or missing-row failure in the calculation ends here; the cast
            // assumes ctx is an Activity, and a failed cast is caught by the inner catch.
            Log.i("Calculate", "Erro no Cálculo");
            try {
                if (!((Activity) ctx).isFinishing()) {
                    Toast.makeText(ctx, R.string.informe_um_numero, Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    /**
     * Loads panel row id and an inverter, then fills all sizing and financial fields from them.
     * Returns true only when the panel row does not exist, after setting dadosPainel to null;
     * returns false after a full calculation.
     */
    public boolean buscarPainel(Context ctx, int id) {
        int painelSelecionado = id;
        InputStream inputStream = ctx.getResources().openRawResource(R.raw.banco_paineis);
        BufferedReader reader = null;
        String line;
        String pieces[] = null;

        float forcar = this.valorForcado;

        try {
            reader = new BufferedReader(
                    new InputStreamReader(inputStream));
            // The first line of the file is a header, so data row 0 is the line after it.
            reader.readLine(); // lê o cabeçalho
            line = "";
            int linha = 0;
            // pieces continua nulo se o painel pedido não existir
            do {
                // line starts as "" and linha as 0, so the check first succeeds once the id-th
                // data row has been read. For id 0, the first pass only reads row 0 and the second
                // pass splits it.
                if (linha > painelSelecionado) {
                    pieces = line.split(",");  // Linha selecionada

                    if (forcar == -1) {
                        // Example: 2083 W needed with a 330 W panel gives floor(6.31) = 6 panels.
                        // A count of 0 is raised to 1, so a small demand still gets one panel.
                        int n = (int) Math.floor(this.potenciaNecessaria / Double.parseDouble(pieces[2]));
                        if (n == 0)
                            n = 1;
                        pieces[5] = "" + n;
                    }
                    else {
                        // A forced value sets no minimum, so this count can be 0.
                        int n = (int) Math.floor(forcar / Double.parseDouble(pieces[4]));
                        pieces[5] = "" + n;
                    }
                    // Column 6 becomes the panel cost: the count times the unit price in column 3.
                    pieces[6] = "" + (Double.parseDouble(pieces[5]) * Double.parseDouble(pieces[3]));
                    break;
                }
                linha++;
                line = reader.readLine();
            } while (line != null);
        } catch (IOException e) {
            e.printStackTrace();
            // On a read error the row becomes a single empty field, so the parsing below throws
            // and the failure reaches calcular's catch.
            pieces = new String[] {""};
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.dadosPainel = pieces;
        // Reached when the file ended before the requested row; the do-while stops on a null line
        // without splitting it.
        if (this.dadosPainel == null)
            return true;

        this.potenciaGerada = Integer.parseInt(this.dadosPainel[5]) * Double.parseDouble(this.dadosPainel[4]);
        this.potenciaSistema = Double.parseDouble(this.dadosPainel[2]) * Double.parseDouble(this.dadosPainel[5]);
        //	INVERSORES

        InputStream inputStream2 = ctx.getResources().openRawResource(R.raw.banco_inversores);

        BufferedReader reader2 = null;
        int invSelecionado = this.indiceInversor;

        double numPaineis = Integer.parseInt(this.dadosPainel[5]);
        // Fator de regulação de potência do inversor: Inversor sub-dimensionado em até 20%

        String pieces2[] = null;
        try {
            reader2 = new BufferedReader(
                    new InputStreamReader(inputStream2));
            reader2.readLine();
            line = reader2.readLine();
            // The first data row is the default choice and the baseline cost for the comparison
            // below.
            pieces2 = line.split(",");
            // Inverters cover 80% of the array power, rounded up. Example: 2640 W needs 2112 W, so
            // a 3000 W model gives ceil(0.704) = 1 unit.
            int numInv = (int) Math.ceil(potenciaSistema*.8 / Double.parseDouble(pieces2[2]));
            double custoInversores = numInv * Double.parseDouble(pieces2[3]);
            pieces2[5] = "" + numInv;
            pieces2[6] = "" + custoInversores;
            if (invSelecionado != 0) {
                // Sem inversor selecionado, fica o de menor custo
                for (int i = 0; (line = reader2.readLine()) != null; i++) {
                    String atual[] = line.split(",");
                    numInv = (int) Math.ceil(potenciaSistema*.8  / Double.parseDouble(atual[2]));
                    double custoAtual = numInv * Double.parseDouble(atual[3]);
                    atual[5] = "" + numInv;
                    atual[6] = "" + custoAtual;
                    if (invSelecionado == (i+1)) {
                        pieces2 = atual;
                        break;
                    }
                    if (custoAtual < custoInversores) {
                        custoInversores = custoAtual;
                        pieces2 = atual;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            pieces2 = new String[] {""};
        } finally {
            if (reader2 != null) {
                try {
                    reader2.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        this.dadosInversor = pieces2;

        // Fim da escolha dos inversores

        //	FIM	INVERSORES
        //	COMEÇANDO OS CÁLCULOS
        this.custoTotal = Double.parseDouble(dadosPainel[6]) + Double.parseDouble(dadosInversor[6]);
        // The markup is 1.618 below 1000 W and 1.394 above 8000 W, and linear in between. At 5000
        // W it is 1.65 - 0.16 = 1.49, and both ends meet the constant values.
        this.investimento = custoTotal * (potenciaSistema < 1000 ? 1.6179999999999999:( potenciaSistema > 8000 ? 1.394:(1.65 - (0.032*potenciaSistema/1000.0)) ) );

        double geracao[] = new double[13];
        double irradiacaoMes[] = new double[13];
        double celVetor[] = new double[13];
        double perda[] = new double[13];
        double rendimento[] = new double[13];
        double energiaDia[] = new double[13];
        double energiaPainel[] = new double[13];
        double energiaPaineis[] = new double[13];
        double dias[] = new double[13];
        double dia = 0;
        double geracaoAnual = 0;
        double potenciaFotovoltaica = Double.parseDouble(dadosPainel[2]);    //	em watt
        int noct = Integer.parseInt(dadosPainel[8]);    //   NOCT do painel

        for(int i = 1; i <= 12; i++) {
            irradiacaoMes[i] = Double.parseDouble(irradiacoesMensais[i]);
            celVetor[i]      = Double.parseDouble(temperaturasMensais[i]);
            // Example: with noct = 45, the cell runs 25 * 1.25 = 31.25 degrees above the air
            // temperature.
            celVetor[i] += (noct - 20) * 0.00125 * 1000.0;    // aquecimento da célula sob 1000 W/m²
            celVetor[i] -= 25;    // 25ºC é o padrão. Desconta este valor da temperatura
            celVetor[i]  = Double.parseDouble(dadosPainel[7]) * celVetor[i];    // coeficiente de temperatura do painel
            // celVetor now holds the coefficient times the temperature rise above 25, so perda is
            // that percentage of the rated power; it is negative when the coefficient is negative.
            perda[i] = potenciaFotovoltaica * celVetor[i] / 100;
            rendimento[i] = potenciaFotovoltaica + perda[i];
            // Dividing by column 4 times 1000 here and multiplying by column 4 at energiaPainel
            // cancel out. Per-panel daily energy is irradiation/1000 times the corrected
            // power/1000.
            rendimento[i] /= (Double.parseDouble(dadosPainel[4])*1000);
            energiaDia[i] = irradiacaoMes[i];
            energiaDia[i] /= 1000;
            energiaDia[i] *= rendimento[i];
            energiaPainel[i] = energiaDia[i];
            energiaPainel[i] *= Double.parseDouble(dadosPainel[4]);
            energiaPaineis[i] = energiaPainel[i];
            energiaPaineis[i] *= numPaineis;
            // Day counts are for a non-leap year, 365 days in total.
            switch(i) {
                case 1:
                    dia = 31.0;
                    break;
                case 2:
                    dia = 28.0;
                    break;
                case 3:
                    dia = 31.0;
                    break;
                case 4:
                    dia = 30.0;
                    break;
                case 5:
                    dia = 31.0;
                    break;
                case 6:
                    dia = 30.0;
                    break;
                case 7:
                    dia = 31.0;
                    break;
                case 8:
                    dia = 31.0;
                    break;
                case 9:
                    dia = 30.0;
                    break;
                case 10:
                    dia = 31.0;
                    break;
                case 11:
                    dia = 30.0;
                    break;
                case 12:
                    dia = 31.0;
                    break;
            }
            dias[i] = dia;
            geracao[i] = energiaPaineis[i];
            geracao[i] *= dias[i];

            geracaoAnual 	+= geracao[i];
        }

        double eficienciaInversor = Double.parseDouble(dadosInversor[4]);
        double perdasCabos = 0.99;
        // Column 4 of the inverter row multiplies the summed monthly energy after a fixed 1% cable
        // loss.
        geracaoAnual = eficienciaInversor * (geracaoAnual * perdasCabos);
        this.geracaoAnual = geracaoAnual;

        double consumoAnual = consumoMensal * 12;
        double fluxoCaixa[] = new double[25];
        double geracaoAcumulada = 0;
        double pagasAcumuladas = 0;
        int anosIntervalo = 5; // Anos de intervalo

        double fatorDegradacao[] = new double[25];
        for(dia = 0; dia<25; dia++) {
            // Output falls linearly by 0.7% a year, so year 24 keeps 1 - 0.168 = 0.832.
            fatorDegradacao[(int)dia] = 1.0 - 0.007 * dia;
        }

        // Excedentes de geração de cada ano (valores negativos)
        double consumoMenos[] = new double[30];

        double tarifaCrescimento = 1.06;
        double vplAcumulado = 0.0;
        this.anoPayback = 30;
        // For each of the 25 years: settle energy against credits, price it at a tariff growing 6%
        // a year, subtract costs, and add the cash flow discounted at 6.5%.
        for(int i = 0; i<25; i++) {
            // AQUI INFLAÇÃO
            double reajuste = tarifa * Math.pow(tarifaCrescimento, i); // acresce a tarifa da concessionária
            double geracaoAno = fatorDegradacao[i] * this.geracaoAnual;
            geracaoAcumulada += geracaoAno;
            // Compensar energia anualmente
            consumoEDegradação:{
                // A energia gerada está sujeita à depreciação anual
                double valorPago;
                // A surplus year stores a negative credit and pays nothing; a deficit year records
                // no credit and owes the shortfall.
                if (consumoAnual < geracaoAno) {
                    consumoMenos[i] = consumoAnual - geracaoAno;
                    valorPago = 0.0;
                } else {
                    consumoMenos[i] = 0.0;
                    valorPago = consumoAnual - geracaoAno;
                }

                double restante = 0.0;
                // Surplus credits (negative values) count only within a window of anosIntervalo = 5 years,
                // years i-4 through i.
                for (int j = i; j > (i - anosIntervalo) && j >= 0; j--) {
                    restante += consumoMenos[j];
                }
                restante += valorPago;

                // When credits are too small, every credit in the window is used up and the
                // remainder is owed.
                if (restante > 0) {
                    for (int j = i; j > (i - anosIntervalo) && j >= 0; j--) {
                        consumoMenos[j] = 0.0;
                    }
                    valorPago = restante;
                } else {
                    // When credits cover the deficit, they are spent oldest first. Example:
                    // credits of -100 (year i-2) and -300 (year i-1) against a deficit of 250
                    // clear the first and leave -150. Credits older than the window are never read
                    // again.
                    for (int j = Math.max(i - anosIntervalo + 1, 0); j < i; j++) {
                        valorPago = consumoMenos[j] + valorPago;
                        if (valorPago <= 0.0) {
                            consumoMenos[j] = valorPago;
                            break;
                        } else {
                            consumoMenos[j] = 0.0;
                        }
                    }
                    valorPago = 0.0;
                }

                // Há um consumo mínimo a ser pago
                if (valorPago < (consumoMinimo * 12)) {
                    valorPago = (consumoMinimo * 12);
                }
                // AJUSTES POR INFLAÇÃO
                valorPago *= reajuste;
                double consumoReajustado = consumoAnual * reajuste;

                // Savings compare the grossed-up bill without the system with the grossed-up bill
                // actually paid, both at the adjusted tariff. Year 0 also sets economiaMensal.
                double economia = adicionarTributos(consumoReajustado) - adicionarTributos(valorPago);
                if (i==0){
                    this.economiaMensal =  economia / 12.0;
                }
                double trocaMeiaPonte = 0;
                // Inverter replacement falls only in years 10 and 20. It is priced as unit price
                // times count, grown 3% a year, and despesa adds another 10% on top.
                if ( i % 10 == 0 && !(i==0)) {
                    trocaMeiaPonte = Math.pow (1.03, i) * Double.parseDouble(dadosInversor[3]) * Double.parseDouble(dadosInversor[5]);
                }

                // Maintenance is 1% of the investment, grown at the same 6% a year as the tariff.
                double manutencao = 0.01 * investimento;

                double inflacaoManutencao = Math.pow (tarifaCrescimento, i);
                manutencao *= inflacaoManutencao;

                double despesa = 0.1*trocaMeiaPonte + manutencao + trocaMeiaPonte;
                pagasAcumuladas += despesa;

                if (i == 0) {
                    // Only year 0 carries the investment, so the cumulative NPV starts negative
                    // and turns non-negative in the payback year.
                    fluxoCaixa[i] = economia - investimento - despesa;
                }
                else {
                    fluxoCaixa[i] = economia - despesa;
                }

                vplAcumulado += fluxoCaixa[i] / Math.pow(1.065, i);
                // anoPayback stays 30 when the 25-year NPV never reaches zero; otherwise it is the
                // 1-based year where it first does.
                if (this.anoPayback == 30 && vplAcumulado >= 0)
                    this.anoPayback = i + 1;
            }
        }
        this.vpl = vplAcumulado;
        // Taxa interna de retorno pelo método de Newton
        double taxaDesconto = 0.1;
        double valorPresente = 0;
        double derivada = 0;
        // Newton's method starts at 10% and runs at most 20 steps; derivada is the derivative of
        // the discounted sum with respect to the rate.
        for (int i=0; i<20; i++) {
            valorPresente = 0;
            derivada = 0;
            for (int j= 0; j<25; j++) {
                valorPresente+= fluxoCaixa[j] / Math.pow(1+taxaDesconto, j);
                derivada+= (-j) * fluxoCaixa[j] / (Math.pow(1+taxaDesconto, j) * (1+taxaDesconto));
            }
            double e = 0.0000001;
            double taxaAnterior = taxaDesconto;
            double novaTaxa = taxaDesconto - (valorPresente/derivada);
            // On convergence the rate is stored as a percentage, except that a root at exactly
            // zero stays 0.
            if (Math.abs(novaTaxa - taxaAnterior) <= e) {
                if (taxaAnterior == 0 && Math.abs(novaTaxa)<=e) {
                    taxaDesconto = 0.0;
                }
                else {
                    taxaDesconto = novaTaxa * 100.0;
                }
                break;
            }
            taxaDesconto = novaTaxa;
        }
        double resultado = taxaDesconto;
        if (resultado > 1000000) {
            resultado = 0.0;
        }
        this.taxaRetorno = resultado;
        // Divides all 25-year expenses plus the investment by the energy generated over the same
        // 25 years.
        this.paybackAnos = (pagasAcumuladas + this.investimento) / geracaoAcumulada;

        // Returning false tells calcular's scan that the row existed and was fully evaluated.
        return false;
    }

    /**
     * Example: 300 kWh with a 50 kWh minimum leaves 250 kWh, or 250000/30 = 8333 Wh a day. At 5
     * kWh/m² a day derated by 0.8, this needs 8333/4 = 2083 W. Consumption at or below the minimum
     * needs no power.
     */
    public double potenciaNecessaria(double kilowatt, double irradiacao) {
        kilowatt -= this.consumoMinimo;
        if ( kilowatt < 0 )
            return 0;
        kilowatt = kilowatt * 1000; // kilowatt hora vira watthora
        kilowatt = kilowatt / 30; // está em watt dia. 30 é o intervalo de um mes
        double resultado = kilowatt / ( irradiacao * .8 );
        return resultado; // equivalente em Watt
    }


}
