package com.example.controlpesadolotes

/** Cabecera que identifica un string de configuración. */
private const val CFG_HEADER = "PESADOCFG1:"

/** Clave base para la ofuscación de la configuración. */
private const val CFG_KEY_BASE = 51098

/** Contraseña por defecto que protege el acceso a la configuración en la app. */
const val CONFIG_PASSWORD = "admin"
