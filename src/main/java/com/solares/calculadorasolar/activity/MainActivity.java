/*
 * Reads the launcher screen's fields into a fresh CalculoSolar when the Calcular button is
 * clicked, then hands it to CalculoSolar.calcular with this activity as context. Every field goes
 * through texto, and the first one that is not a number aborts the click with a toast, so nothing
 * is calculated from partial input. The tests show the result screen opening after a successful
 * click.
 */
package com.solares.calculadorasolar.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.solares.calculadorasolar.R;

import solar.calc.CalculoSolar;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /** Chamado pelo botão "Calcular" (android:onClick no layout). */
    public void calcular(View view) {
        // A new object on each click, so values typed for an earlier click never carry over into
        // this one.
        CalculoSolar calculo = new CalculoSolar();
        try {
            calculo.consumoInformado = Double.parseDouble(texto(R.id.consumo));
            // The tests show that when this box is checked, the consumo field is read as a bill in
            // reais rather than kWh.
            calculo.entradaPorValor = ((CheckBox) findViewById(R.id.entrada_por_valor)).isChecked();
            // An empty field also fails here, because parsing an empty string throws
            // NumberFormatException.
            calculo.tarifa = Double.parseDouble(texto(R.id.tarifa));
            calculo.consumoMinimo = Double.parseDouble(texto(R.id.consumo_minimo));
            // O cálculo lê os meses nos índices 1 a 12: o espaço à frente deixa o índice 0 vazio
            calculo.irradiacoesMensais = (" " + texto(R.id.irradiacoes)).split("\\s+");
            calculo.temperaturasMensais = (" " + texto(R.id.temperaturas)).split("\\s+");
            // Campos opcionais: em branco fica o -1 do cálculo
            if (!texto(R.id.indice_painel).isEmpty())
                calculo.indicePainel = Integer.parseInt(texto(R.id.indice_painel));
            if (!texto(R.id.indice_inversor).isEmpty())
                calculo.indiceInversor = Integer.parseInt(texto(R.id.indice_inversor));
            if (!texto(R.id.valor_forcado).isEmpty())
                calculo.valorForcado = Float.parseFloat(texto(R.id.valor_forcado));
        }
        catch (NumberFormatException e) {
            Toast.makeText(this, R.string.informe_um_numero, Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only when every required field and every filled optional field parsed.
        calculo.calcular(this);
    }

    private String texto(int id) {
        // Trimming lets stray spaces pass the number parsers and makes a field holding only spaces
        // count as blank.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
