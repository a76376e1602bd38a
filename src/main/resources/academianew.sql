-- Base de datos academianew: tablas, procedimientos y el usuario de MysqlDAOFactory.
-- Se carga con: mariadb < src/main/resources/academianew.sql
CREATE DATABASE IF NOT EXISTS academianew CHARACTER SET utf8mb4;
USE academianew;

CREATE TABLE IF NOT EXISTS estudiante (
	codestudiante INT AUTO_INCREMENT PRIMARY KEY,
	dni VARCHAR(15) NOT NULL UNIQUE,
	nombres VARCHAR(100) NOT NULL,
	paterno VARCHAR(60),
	materno VARCHAR(60)
);
CREATE TABLE IF NOT EXISTS academia_grado (idgrado INT PRIMARY KEY, grado VARCHAR(60) NOT NULL);
CREATE TABLE IF NOT EXISTS academia_nivel (idnivel INT PRIMARY KEY, nivel VARCHAR(60) NOT NULL);
CREATE TABLE IF NOT EXISTS academia_ciclo (idciclo INT PRIMARY KEY, ciclo VARCHAR(60) NOT NULL);
CREATE TABLE IF NOT EXISTS academia_turno (idturno INT PRIMARY KEY, turno VARCHAR(60) NOT NULL);
CREATE TABLE IF NOT EXISTS aula (
	codAula INT AUTO_INCREMENT PRIMARY KEY,
	codSede INT NOT NULL,
	codNivel INT NOT NULL,
	codTipoGrado INT NOT NULL,
	codGrado INT NOT NULL,
	codTurno INT NOT NULL,
	fechaInicio DATE NOT NULL,
	fechaTermino DATE NOT NULL,
	horaInicio TIME NOT NULL,
	horaTermino TIME NOT NULL
);
CREATE TABLE IF NOT EXISTS matricula (
	codMatricula INT AUTO_INCREMENT PRIMARY KEY,
	cod_estud_matri INT NOT NULL,
	codAula INT NOT NULL
);
CREATE TABLE IF NOT EXISTS pensiones (
	codigo_pension INT AUTO_INCREMENT PRIMARY KEY,
	codigo_estudiante INT NOT NULL,
	codigo_aula INT NOT NULL,
	fecha_vencimiento DATE NOT NULL,
	estado_pago TINYINT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS permisos (
	codigo_permiso INT AUTO_INCREMENT PRIMARY KEY,
	codigo_estudiante INT NOT NULL,
	estado_registro TINYINT NOT NULL DEFAULT 1,
	fecha_inicio_permiso DATETIME NOT NULL,
	fecha_fin_permiso DATETIME NOT NULL
);
CREATE TABLE IF NOT EXISTS asistencias (
	codigo_asistencia INT AUTO_INCREMENT PRIMARY KEY,
	codigo_estudiante INT NOT NULL,
	codigo_aula INT NOT NULL,
	fecha_asistencia DATE NOT NULL,
	hora_ingreso TIME NOT NULL,
	hora_salida TIME NOT NULL,
	estado_asistencia TINYINT NOT NULL DEFAULT 0
);

DELIMITER //
CREATE OR REPLACE PROCEDURE generarAsistencias()
BEGIN
	INSERT INTO asistencias (codigo_estudiante, codigo_aula, fecha_asistencia, hora_ingreso, hora_salida, estado_asistencia)
	SELECT m.cod_estud_matri, a.codAula, DATE(NOW()), a.horaInicio, a.horaTermino, 0
	FROM matricula AS m
	INNER JOIN aula AS a ON a.codAula = m.codAula
	WHERE DATE(NOW()) BETWEEN a.fechaInicio AND a.fechaTermino
	AND a.codSede IN (49, 29, 20, 18);
END //

-- rs = 1 si el estudiante no debe pensiones vencidas del aula, si no 0
CREATE OR REPLACE PROCEDURE validarPension(IN aula INT, IN estudiante INT, OUT rs INT)
BEGIN
	SET rs = IF(EXISTS(SELECT 1 FROM pensiones WHERE codigo_aula = aula AND codigo_estudiante = estudiante
		AND estado_pago = 0 AND fecha_vencimiento < DATE(NOW())), 0, 1);
	SELECT rs;
END //

CREATE OR REPLACE PROCEDURE registrarAsistencia(IN estudiante INT)
BEGIN
	UPDATE asistencias SET estado_asistencia = 1
	WHERE codigo_estudiante = estudiante AND fecha_asistencia = DATE(NOW()) AND estado_asistencia = 0
	AND TIME(NOW()) BETWEEN TIMEDIFF(hora_ingreso, '01:00') AND hora_salida;
END //
DELIMITER ;

CREATE USER IF NOT EXISTS 'academia'@'localhost' IDENTIFIED BY 'academia';
GRANT ALL PRIVILEGES ON academianew.* TO 'academia'@'localhost';
