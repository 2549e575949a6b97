package com.talriria.gestionlegal

// ── Modelos ────────────────────────────────────────────────
data class DocRow(val id:Int, val numeroAsunto:String, val cliente:String, val diligencia:String, val detalle:String, val fechaTramite:String, val dias:Int)
