/* Stand-in for the maker's native VNC Automotive Network Advertiser SDK, which
 * can't be had: a small working advertiser written from its Java callers, as
 * shared/native-contract.md describes. It listens on each registered interface,
 * announces the device with SSDP NOTIFY and answers HTTP with the device
 * description, its icons and the command string. The maker's licence check
 * can't be had either, so every licence is refused. */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>
#include "vncnetworkadvertisersdk.h"

/* A registered interface; while running only the advertiser thread opens,
 * closes and frees it. */
struct iface {
	char name[IF_NAMESIZE];
	char address[INET_ADDRSTRLEN];
	int port, bound, fd, announced;
	struct iface *next;
};

struct vna_icon {
	char *mime, *data;
	int width, height, depth, length;
	vna_icon *next;
};

/* details: the 7 device details, the 5 identity fields, then the 3 server details. */
struct vna_advertiser {
	vna_callbacks cb;
	pthread_mutex_t lock;
	pthread_cond_t answered;
	pthread_t thread;
	int joinable, running, stopping, wake[2];
	struct iface *ifaces, *dead;
	vna_icon *icons, **server_icons;
	int server_icon_count;
	char *params[3], *details[15];
	int waiting, answer_given;
	char *answer_error, *answer_result;
};

static const char *const param_names[3] = { "Log", "SSDPAdvertisementExpiryDuration", "SSDPAdvertisementInterval" };
static const char *const param_defaults[3] = { "", "1800", "0" };
static const char *const detail_tags[15] = {
	"friendlyName", "manufacturer", "modelName", "modelDescription", "modelNumber", "UDN", "productCode",
	"deviceId", "imei", "wifiMac", "platform", "platformRelease", "name", "version", "manufacturer"
};
static const char *const error_names[20] = {
	"NONE", "INVALID_PARAMETER", "ILLEGAL_WHILE_RUNNING", "ILLEGAL_WHILE_NOT_RUNNING", "RESOURCE_IN_USE",
	"NETWORK_INTERFACE_IN_USE", "PORT_IN_USE", "PERMISSION_DENIED", "STOPPED", "NO_DEVICE_DETAILS",
	"NO_DEVICE_IDENTITY", "NO_GLOBAL_SERVER_DETAILS", "NO_OUTSTANDING_REQUEST", "FAILED", "NOT_FOUND",
	"ALREADY_EXISTS", "NOT_SUPPORTED", "NOT_IMPLEMENTED", "LICENSE_NOT_VALID", "FEATURE_NOT_LICENSED"
};

int vna_init(void)
{
	return 0;
}

const char *vna_error_name(int code)
{
	return code >= 0 && code < 20 ? error_names[code] : NULL;
}

/* Passes a message to the listener when Log is at least its level. */
static void say(vna_advertiser *a, int level, const char *category, const char *fmt, ...)
{
	char text[512];
	va_list ap;
	int max;

	pthread_mutex_lock(&a->lock);
	max = atoi(a->params[0]);
	pthread_mutex_unlock(&a->lock);
	if (level > max)
		return;
	va_start(ap, fmt);
	vsnprintf(text, sizeof text, fmt, ap);
	va_end(ap);
	a->cb.log(a->cb.ctx, category, level, text);
}

/* Wakes the advertiser thread; a full pipe has woken it already. */
static void wake(vna_advertiser *a)
{
	if (write(a->wake[1], "", 1) < 0)
		return;
}

/* Sends SSDP NOTIFY through the interface only, with loopback delivery on. */
static void notify(vna_advertiser *a, struct iface *f, const char *nts)
{
	struct sockaddr_in to = { .sin_family = AF_INET, .sin_port = htons(1900) };
	struct in_addr via;
	char *msg;
	size_t len;
	int s, on = 1, ok;
	FILE *m = open_memstream(&msg, &len);

	pthread_mutex_lock(&a->lock);
	fprintf(m, "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nCACHE-CONTROL: max-age=%s\r\n"
		"LOCATION: http://%s:%d/\r\nNT: upnp:rootdevice\r\nNTS: %s\r\nUSN: %s::upnp:rootdevice\r\n"
		"SERVER: %s/%s UPnP/1.0 %s/%s\r\n\r\n", a->params[1], f->address, f->bound, nts,
		a->details[5], a->details[10], a->details[11], a->details[12], a->details[13]);
	pthread_mutex_unlock(&a->lock);
	fclose(m);
	inet_pton(AF_INET, "239.255.255.250", &to.sin_addr);
	inet_pton(AF_INET, f->address, &via);
	s = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0);
	ok = s >= 0 && !setsockopt(s, IPPROTO_IP, IP_MULTICAST_IF, &via, sizeof via)
		&& !setsockopt(s, IPPROTO_IP, IP_MULTICAST_LOOP, &on, sizeof on)
		&& sendto(s, msg, len, 0, (struct sockaddr *)&to, sizeof to) >= 0;
	if (s >= 0)
		close(s);
	free(msg);
	say(a, 2, "ssdp", "NOTIFY %s on %s%s", nts, f->address, ok ? "" : " failed");
}

/* Listens on the interface's address and port: 0, or the error that ends the run. */
static int listen_on(struct iface *f)
{
	struct sockaddr_in sa = { .sin_family = AF_INET, .sin_port = htons(f->port) };
	socklen_t len = sizeof sa;
	int on = 1, err;

	inet_pton(AF_INET, f->address, &sa.sin_addr);
	f->fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
	if (f->fd >= 0 && !setsockopt(f->fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on)
			&& !bind(f->fd, (struct sockaddr *)&sa, sizeof sa) && !listen(f->fd, 8)
			&& !getsockname(f->fd, (struct sockaddr *)&sa, &len)) {
		f->bound = ntohs(sa.sin_port);
		return 0;
	}
	err = errno == EADDRINUSE ? VNA_PORT_IN_USE : VNA_FAILED;
	if (f->fd >= 0)
		close(f->fd);
	f->fd = -1;
	return err;
}

/* Stops listening on an interface, with ssdp:byebye where it was announced. */
static void shut(vna_advertiser *a, struct iface *f)
{
	if (f->announced)
		notify(a, f, "ssdp:byebye");
	if (f->fd >= 0)
		close(f->fd);
	f->fd = -1;
	f->announced = 0;
}

/* Stops using an unregistered interface, tells the listener, and frees it. */
static void drop(vna_advertiser *a, struct iface *f)
{
	shut(a, f);
	say(a, 2, "ssdp", "unregistered %s (%s)", f->name, f->address);
	a->cb.interface_unregistered(a->cb.ctx, f->address);
	free(f);
}

static void respond(int c, const char *status, const char *type, const char *body, size_t length)
{
	char head[256];
	int n = snprintf(head, sizeof head, "HTTP/1.1 %s\r\nContent-Type: %s\r\nContent-Length: %zu\r\n"
		"Connection: close\r\n\r\n", status, type, length);

	send(c, head, n, MSG_NOSIGNAL);
	send(c, body, length, MSG_NOSIGNAL);
}

static void element(FILE *m, const char *tag, const char *text)
{
	fprintf(m, "<%s>", tag);
	for (; *text; text++) {
		switch (*text) {
		case '<': fputs("&lt;", m); break;
		case '>': fputs("&gt;", m); break;
		case '&': fputs("&amp;", m); break;
		case '"': fputs("&quot;", m); break;
		case '\'': fputs("&apos;", m); break;
		default: fputc(*text, m);
		}
	}
	fprintf(m, "</%s>", tag);
}

static void describe(vna_advertiser *a, int c)
{
	char *xml;
	size_t len;
	int i;
	FILE *m = open_memstream(&xml, &len);

	pthread_mutex_lock(&a->lock);
	fputs("<?xml version=\"1.0\"?>\n<root><device>", m);
	for (i = 0; i < 15; i++) {
		if (i == 12)
			fputs("<server>", m);
		element(m, detail_tags[i], a->details[i]);
	}
	fputs("</server><iconList>", m);
	for (i = 0; i < a->server_icon_count; i++) {
		vna_icon *icon = a->server_icons[i];

		fputs("<icon>", m);
		element(m, "mimetype", icon->mime);
		fprintf(m, "<width>%d</width><height>%d</height><depth>%d</depth><url>/icon/%d</url></icon>",
			icon->width, icon->height, icon->depth, i);
	}
	fputs("</iconList></device></root>\n", m);
	pthread_mutex_unlock(&a->lock);
	fclose(m);
	respond(c, "200 OK", "text/xml", xml, len);
	free(xml);
}

static void send_icon(vna_advertiser *a, int c, const char *index)
{
	char *end, *data = NULL, mime[256];
	long i = strtol(index, &end, 10);
	int length = 0;

	pthread_mutex_lock(&a->lock);
	if (*index >= '0' && *index <= '9' && !*end && i < a->server_icon_count) {
		vna_icon *icon = a->server_icons[i];

		data = malloc(icon->length);
		memcpy(data, icon->data, icon->length);
		length = icon->length;
		snprintf(mime, sizeof mime, "%s", icon->mime);
	}
	pthread_mutex_unlock(&a->lock);
	if (data)
		respond(c, "200 OK", mime, data, length);
	else
		respond(c, "404 Not Found", "text/plain", "", 0);
	free(data);
}

/* Asks the listener for the command string and waits 10 seconds at most. */
static void command(vna_advertiser *a, int c, const char *client)
{
	struct timespec until;
	char *error, *result;

	clock_gettime(CLOCK_REALTIME, &until);
	until.tv_sec += 10;
	pthread_mutex_lock(&a->lock);
	a->waiting = 1;
	a->answer_given = 0;
	pthread_mutex_unlock(&a->lock);
	a->cb.command_request(a->cb.ctx, client);
	pthread_mutex_lock(&a->lock);
	while (!a->answer_given && !a->stopping
			&& pthread_cond_timedwait(&a->answered, &a->lock, &until) != ETIMEDOUT)
		;
	error = a->answer_error;
	result = a->answer_result;
	a->answer_error = a->answer_result = NULL;
	a->waiting = a->answer_given = 0;
	pthread_mutex_unlock(&a->lock);
	if (!result)
		respond(c, "504 Gateway Timeout", "text/plain", "", 0);
	else if (error)
		respond(c, "500 Internal Server Error", "text/plain", error, strlen(error));
	else
		respond(c, "200 OK", "text/plain", result, strlen(result));
	free(error);
	free(result);
}

/* Answers one HTTP request on a new connection, then closes it. */
static void serve(vna_advertiser *a, int fd)
{
	struct timeval t = { 5, 0 };
	char req[2048] = "", method[8] = "", path[1024] = "";
	int n = 0, r, c = accept4(fd, NULL, NULL, SOCK_CLOEXEC);

	if (c < 0)
		return;
	setsockopt(c, SOL_SOCKET, SO_RCVTIMEO, &t, sizeof t);
	while (!strstr(req, "\r\n\r\n") && n < (int)sizeof req - 1
			&& (r = recv(c, req + n, sizeof req - 1 - n, 0)) > 0)
		req[n += r] = '\0';
	sscanf(req, "%7s %1023s", method, path);
	say(a, 3, "http", "%s %s", method, path);
	if (strcmp(method, "GET"))
		respond(c, "404 Not Found", "text/plain", "", 0);
	else if (!strcmp(path, "/"))
		describe(a, c);
	else if (!strncmp(path, "/icon/", 6))
		send_icon(a, c, path + 6);
	else if (!strncmp(path, "/command?", 9))
		command(a, c, path + 9);
	else
		respond(c, "404 Not Found", "text/plain", "", 0);
	close(c);
}

/* Waits on the listening sockets (the lock held on entry, released here), serves
 * what came, and announces again when the interval is due. */
static void wait_and_serve(vna_advertiser *a, int interval, time_t *next)
{
	struct iface *f;
	time_t now;
	char drain[64];
	int n, i;

	for (n = 1, f = a->ifaces; f; f = f->next)
		n++;
	struct pollfd pf[n];
	struct iface *at[n];

	pf[0] = (struct pollfd){ .fd = a->wake[0], .events = POLLIN };
	for (n = 1, f = a->ifaces; f; f = f->next, n++) {
		pf[n] = (struct pollfd){ .fd = f->fd, .events = POLLIN };
		at[n] = f;
	}
	pthread_mutex_unlock(&a->lock);
	now = time(NULL);
	poll(pf, n, interval <= 0 ? -1 : *next > now ? (*next - now) * 1000 : 0);
	while (read(a->wake[0], drain, sizeof drain) > 0)
		;
	for (i = 1; i < n; i++)
		if (pf[i].revents & POLLIN)
			serve(a, pf[i].fd);
	if (interval > 0 && time(NULL) >= *next) {
		for (i = 1; i < n; i++)
			notify(a, at[i], "ssdp:alive");
		*next = time(NULL) + interval;
	}
}

/* The advertiser thread: one run, from start() until stop() or a failure. */
static void *run(void *p)
{
	vna_advertiser *a = p;
	struct iface *f, *gone;
	time_t next;
	int err = 0, interval;

	a->cb.thread_started(a->cb.ctx);
	say(a, 1, "advertiser", "started");
	pthread_mutex_lock(&a->lock);
	interval = atoi(a->params[2]);
	pthread_mutex_unlock(&a->lock);
	next = time(NULL) + interval;
	while (!err) {
		pthread_mutex_lock(&a->lock);
		if (a->stopping) {
			pthread_mutex_unlock(&a->lock);
			break;
		}
		if ((f = a->dead)) {
			a->dead = f->next;
			pthread_mutex_unlock(&a->lock);
			drop(a, f);
			continue;
		}
		for (f = a->ifaces; f && f->fd >= 0; f = f->next)
			;
		if (f) {
			err = listen_on(f);
			pthread_mutex_unlock(&a->lock);
			if (!err) {
				say(a, 2, "ssdp", "listening on %s:%d", f->address, f->bound);
				a->cb.listening(a->cb.ctx, f->address, f->bound);
				notify(a, f, "ssdp:alive");
				f->announced = 1;
			}
			continue;
		}
		wait_and_serve(a, interval, &next);
	}
	/* The run ends: byebye and close on each interface, and hand on those
	 * unregistered meanwhile. */
	for (;;) {
		pthread_mutex_lock(&a->lock);
		if ((gone = f = a->dead))
			a->dead = f->next;
		else
			for (f = a->ifaces; f && f->fd < 0; f = f->next)
				;
		if (!f)
			a->running = 0;
		pthread_mutex_unlock(&a->lock);
		if (!f)
			break;
		if (gone)
			drop(a, f);
		else
			shut(a, f);
	}
	say(a, 1, "advertiser", err ? "failed: %s" : "stopped", vna_error_name(err));
	a->cb.error(a->cb.ctx, err ? err : VNA_STOPPED);
	return NULL;
}

/* Waits for the last run's thread to end, unless called on that thread. */
static void reap(vna_advertiser *a)
{
	if (a->joinable && !pthread_equal(a->thread, pthread_self())) {
		pthread_join(a->thread, NULL);
		a->joinable = 0;
	}
}

vna_advertiser *vna_create(const vna_callbacks *cb)
{
	vna_advertiser *a = calloc(1, sizeof *a);
	int i;

	if (!a || pipe2(a->wake, O_NONBLOCK | O_CLOEXEC)) {
		free(a);
		return NULL;
	}
	a->cb = *cb;
	pthread_mutex_init(&a->lock, NULL);
	pthread_cond_init(&a->answered, NULL);
	for (i = 0; i < 3; i++)
		a->params[i] = strdup(param_defaults[i]);
	return a;
}

void vna_destroy(vna_advertiser *a)
{
	struct iface *f;
	vna_icon *icon;
	int i;

	vna_stop(a);
	while ((f = a->ifaces)) {
		a->ifaces = f->next;
		free(f);
	}
	while ((icon = a->icons)) {
		a->icons = icon->next;
		free(icon->mime);
		free(icon->data);
		free(icon);
	}
	for (i = 0; i < 15; i++)
		free(a->details[i]);
	for (i = 0; i < 3; i++)
		free(a->params[i]);
	free(a->server_icons);
	close(a->wake[0]);
	close(a->wake[1]);
	pthread_cond_destroy(&a->answered);
	pthread_mutex_destroy(&a->lock);
	free(a);
}

int vna_is_running(vna_advertiser *a)
{
	int running;

	pthread_mutex_lock(&a->lock);
	running = a->running;
	pthread_mutex_unlock(&a->lock);
	return running;
}

/* The maker's licence check can't be had: every licence is refused. */
int vna_add_license(vna_advertiser *a, const char *license)
{
	return vna_is_running(a) ? VNA_ILLEGAL_WHILE_RUNNING : VNA_LICENSE_NOT_VALID;
}

static int param_index(const char *name)
{
	int i;

	for (i = 0; name && i < 3; i++)
		if (!strcasecmp(name, param_names[i]))
			return i;
	return -1;
}

/* Log is empty or a whole number; the SSDP values are whole numbers of seconds. */
int vna_set_parameter(vna_advertiser *a, const char *name, const char *value)
{
	int i = param_index(name), err = 0;
	size_t digits = value ? strspn(value, "0123456789") : 0;

	pthread_mutex_lock(&a->lock);
	if (a->running)
		err = VNA_ILLEGAL_WHILE_RUNNING;
	else if (i < 0 || !value || value[digits] || (!digits && i > 0) || digits > 9)
		err = VNA_INVALID_PARAMETER;
	else {
		free(a->params[i]);
		a->params[i] = strdup(value);
	}
	pthread_mutex_unlock(&a->lock);
	return err;
}

const char *vna_get_parameter(vna_advertiser *a, const char *name)
{
	int i = param_index(name);

	return i < 0 ? NULL : a->params[i];
}

int vna_register_interface(vna_advertiser *a, const char *name, int port)
{
	struct ifaddrs *all, *x;
	struct iface *f;
	int err = VNA_NOT_FOUND;

	if (!name || !*name || port < 0 || port > 65535)
		return VNA_INVALID_PARAMETER;
	pthread_mutex_lock(&a->lock);
	for (f = a->ifaces; f; f = f->next)
		if (!strcmp(f->name, name))
			err = VNA_ALREADY_EXISTS;
	if (err == VNA_NOT_FOUND && !getifaddrs(&all)) {
		for (x = all; x; x = x->ifa_next)
			if (x->ifa_addr && x->ifa_addr->sa_family == AF_INET && !strcmp(x->ifa_name, name))
				break;
		if (x) {
			f = calloc(1, sizeof *f);
			snprintf(f->name, sizeof f->name, "%s", name);
			inet_ntop(AF_INET, &((struct sockaddr_in *)x->ifa_addr)->sin_addr, f->address, sizeof f->address);
			f->port = port;
			f->fd = -1;
			f->next = a->ifaces;
			a->ifaces = f;
			if (a->running)
				wake(a);
			err = 0;
		}
		freeifaddrs(all);
	}
	pthread_mutex_unlock(&a->lock);
	return err;
}

void vna_unregister_interface(vna_advertiser *a, const char *name)
{
	struct iface **p, *f = NULL;

	pthread_mutex_lock(&a->lock);
	for (p = &a->ifaces; name && *p; p = &(*p)->next)
		if (!strcmp((*p)->name, name)) {
			f = *p;
			*p = f->next;
			break;
		}
	if (f && a->running) {
		f->next = a->dead;
		a->dead = f;
		wake(a);
		f = NULL;
	}
	pthread_mutex_unlock(&a->lock);
	if (f)
		drop(a, f);
}

vna_icon *vna_icon_create(vna_advertiser *a, const char *mime, int width, int height, int depth,
		const void *data, int length)
{
	vna_icon *icon = calloc(1, sizeof *icon);

	icon->mime = strdup(mime);
	icon->data = malloc(length);
	memcpy(icon->data, data, length);
	icon->width = width;
	icon->height = height;
	icon->depth = depth;
	icon->length = length;
	pthread_mutex_lock(&a->lock);
	icon->next = a->icons;
	a->icons = icon;
	pthread_mutex_unlock(&a->lock);
	return icon;
}

/* The link to a live icon of this advertiser, or NULL; call with the lock held. */
static vna_icon **find_icon(vna_advertiser *a, vna_icon *icon)
{
	vna_icon **p;

	for (p = &a->icons; *p; p = &(*p)->next)
		if (*p == icon)
			return p;
	return NULL;
}

int vna_icon_release(vna_advertiser *a, vna_icon *icon)
{
	vna_icon **p;
	int i, err = 0;

	pthread_mutex_lock(&a->lock);
	if (!(p = find_icon(a, icon)))
		err = VNA_NOT_FOUND;
	for (i = 0; !err && i < a->server_icon_count; i++)
		if (a->server_icons[i] == icon)
			err = VNA_RESOURCE_IN_USE;
	if (!err)
		*p = icon->next;
	pthread_mutex_unlock(&a->lock);
	if (!err) {
		free(icon->mime);
		free(icon->data);
		free(icon);
	}
	return err;
}

/* Keeps copies of n strings from details[first]; a null among them is refused. */
static int keep(vna_advertiser *a, int first, const char *const *v, int n)
{
	int i;

	for (i = 0; i < n; i++)
		if (!v[i])
			return VNA_INVALID_PARAMETER;
	pthread_mutex_lock(&a->lock);
	for (i = 0; i < n; i++) {
		free(a->details[first + i]);
		a->details[first + i] = strdup(v[i]);
	}
	pthread_mutex_unlock(&a->lock);
	return 0;
}

int vna_set_device_details(vna_advertiser *a, const char *const details[7])
{
	return keep(a, 0, details, 7);
}

int vna_set_device_identity(vna_advertiser *a, const char *const identity[5])
{
	return keep(a, 7, identity, 5);
}

int vna_set_global_server_details(vna_advertiser *a, const char *const server[3],
		vna_icon *const *icons, int count)
{
	vna_icon **copy = calloc(count + 1, sizeof *copy);
	int i, err = server[0] && server[1] && server[2] ? 0 : VNA_INVALID_PARAMETER;

	pthread_mutex_lock(&a->lock);
	for (i = 0; !err && i < count; i++)
		if (!find_icon(a, copy[i] = icons[i]))
			err = VNA_NOT_FOUND;
	if (!err) {
		free(a->server_icons);
		a->server_icons = copy;
		a->server_icon_count = count;
	}
	pthread_mutex_unlock(&a->lock);
	if (err) {
		free(copy);
		return err;
	}
	return keep(a, 12, server, 3);
}

int vna_start(vna_advertiser *a)
{
	int err = 0;

	pthread_mutex_lock(&a->lock);
	if (a->running)
		err = VNA_ILLEGAL_WHILE_RUNNING;
	else if (!a->details[0])
		err = VNA_NO_DEVICE_DETAILS;
	else if (!a->details[7])
		err = VNA_NO_DEVICE_IDENTITY;
	else if (!a->details[12])
		err = VNA_NO_GLOBAL_SERVER_DETAILS;
	pthread_mutex_unlock(&a->lock);
	if (err)
		return err;
	reap(a);
	pthread_mutex_lock(&a->lock);
	a->stopping = 0;
	err = pthread_create(&a->thread, NULL, run, a) ? VNA_FAILED : 0;
	a->running = a->joinable = !err;
	pthread_mutex_unlock(&a->lock);
	return err;
}

void vna_stop(vna_advertiser *a)
{
	pthread_mutex_lock(&a->lock);
	if (a->running) {
		a->stopping = 1;
		wake(a);
		pthread_cond_broadcast(&a->answered);
	}
	pthread_mutex_unlock(&a->lock);
	reap(a);
}

int vna_command_result(vna_advertiser *a, const char *error, const char *result)
{
	int err = 0;

	pthread_mutex_lock(&a->lock);
	if (!a->waiting || a->answer_given)
		err = VNA_NO_OUTSTANDING_REQUEST;
	else {
		a->answer_error = error && *error ? strdup(error) : NULL;
		a->answer_result = strdup(result ? result : "");
		a->answer_given = 1;
		pthread_cond_signal(&a->answered);
	}
	pthread_mutex_unlock(&a->lock);
	return err;
}
