package com.example.mimuni;

public class Globales {

    // Dirección base del servidor de la API (se cambia con la propiedad de sistema "servidor")
    public static String servidor = System.getProperty("servidor", "https://taxi-servicio.example/");

    // Datos del conductor que inició sesión
    public static String nombre = "";
    public static String patente = "";
    public static String tipo = "";
    public static String telefono = "";
    public static String clave = "";
    public static String movil = "";
    public static int idCiudad = 1;

    // "S" libre, "N" ocupado
    public static String libre = "S";
    /**
     * UbicacionService only writes a fix to Firebase while this is true. The service can stay
     * running with it false.
     */
    public static boolean isTracking = false;
}
