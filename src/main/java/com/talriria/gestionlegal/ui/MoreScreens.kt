package com.talriria.gestionlegal.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.talriria.gestionlegal.Calc

@Composable
fun EscriturasScreen() {
    // Uses remember, not rememberSaveable, so input and results reset when the activity is
    // recreated, such as on rotation.
    var valor by remember { mutableStateOf("") }
    // Labels start at zero so all three result lines show before any calculation, unlike
    // TasaScreen, which hides its results until then.
    var matriz by remember { mutableStateOf("Honorario matriz: C$ 0.00") }
    var testimonio by remember { mutableStateOf("Honorario testimonio: C$ 0.00") }
    var total by remember { mutableStateOf("Total: C$ 0.00") }

    PageTitle("Honorarios de escrituras")
    Caption("Venta de inmueble: matriz, testimonio y total segun valor en cordobas.")
    Field(valor, { valor = it }, "Valor del inmueble (C$)")
    PrimaryBtn("Calcular", {
        // Each tap sets all three labels from one result, so they never mix calculations.
        val result = Calc.honorariosEscritura(Calc.parseMoney(valor))
        matriz = "Honorario matriz: C$ ${Calc.money(result.matriz)}"
        testimonio = "Honorario testimonio: C$ ${Calc.money(result.testimonio)}"
        total = "Total: C$ ${Calc.money(result.total)}"
    })
    Heading(matriz)
    Heading(testimonio)
    Text(total, color = blue)
}

@Composable
fun TasaScreen() {
    var valor by remember { mutableStateOf("") }
    var rango by remember { mutableStateOf("") }
    var pct by remember { mutableStateOf("") }
    var aPagar by remember { mutableStateOf("") }

    PageTitle("Tasa de ejecucion y embargos")
    Field(valor, { valor = it }, "Valor (C$)")
    PrimaryBtn("Calcular", {
        val result = Calc.tasaEjecucion(Calc.parseMoney(valor))
        // If Calc returns an empty range, the results block stays hidden.
        rango = result.rango
        pct = "Porcentaje: ${result.porcentaje} %"
        aPagar = "A pagar: C$ ${Calc.money(result.aPagar)}"
    })
    // Results are shown only after a calculation has filled in the range
    if (rango.isNotEmpty()) {
        Heading(rango)
        Text(pct)
        Heading(aPagar)
    }
}
